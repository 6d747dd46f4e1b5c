/*
 * After commit, grants a fixed set of group permissions on newly created LaunchCollection,
 * BrandLink and SplashConfig documents. handleEvent keeps only creation events that carry a
 * non-null source document of those types. addPermission appends the entries to the document's
 * local ACL, records the event session's principal as creator of each entry, and saves the
 * document through that session.
 */
package amazon.devices.core.listener;

import static org.nuxeo.ecm.core.api.event.DocumentEventTypes.DOCUMENT_CREATED;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.SecurityConstants;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;

public class PortalConfigurationAssetCreatedListener implements PostCommitEventListener {
    @Override
    public void handleEvent(EventBundle eventBundle) {
        for (Event event : eventBundle) {
            // Non-creation events, and events without a source document, are skipped one by one.
            if (!event.getName().equals(DOCUMENT_CREATED)) {
                continue;
            }
            EventContext eventContext = event.getContext();

            if (!(eventContext instanceof DocumentEventContext)) {
                continue;
            }

            DocumentModel doc = ((DocumentEventContext) eventContext).getSourceDocument();
            if (doc == null) {
                continue;
            }

            String type = doc.getType();
            // Types are compared exactly and case-sensitively; any other type is skipped.
            if ("LaunchCollection".equals(type) || "BrandLink".equals(type) || "SplashConfig".equals(type)) {
                addPermission((DocumentEventContext) eventContext, doc);
            }
        }
    }

    /**
     * Grant the default group permissions on the document
     */
    private void addPermission(DocumentEventContext ctx, DocumentModel doc) {
        // The event's own session is used, so its principal is recorded as creator and the save
        // goes through it.
        CoreSession session = ctx.getCoreSession();

        // Get the current creator
        String creator = session.getPrincipal().getName();

        // Get existing ACP, or create a new ACP for the asset
        ACP acp = doc.getACP() != null ? doc.getACP() : new ACPImpl();

        // Eight groups receive view_noDownload, and three further groups below receive EVERYTHING.
        acp.addACE(ACL.LOCAL_ACL, assignPermission("vendor", "view_noDownload", creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("retail", "view_noDownload", creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("agency", "view_noDownload", creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("CXLabs_Consumer", "view_noDownload", creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("CXPM", "view_noDownload", creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("Device_Manager", "view_noDownload", creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("RetailExperienceGeneric", "view_noDownload", creator));

        // Assign no download permission for users from members group
        acp.addACE(ACL.LOCAL_ACL, assignPermission("members", "view_noDownload", creator));

        // SecurityConstants.EVERYTHING grants every permission to these groups.
        acp.addACE(ACL.LOCAL_ACL, assignPermission("Librarian", SecurityConstants.EVERYTHING, creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("administrators", SecurityConstants.EVERYTHING, creator));
        acp.addACE(ACL.LOCAL_ACL, assignPermission("ADH_Manager", SecurityConstants.EVERYTHING, creator));

        // The ACP is set with overwrite on, and then saveDocument persists the document.
        doc.setACP(acp, true);

        // Save
        session.saveDocument(doc);
    }

    /**
     * The first argument becomes the ACE principal; all callers here pass group names.
     */
    private ACE assignPermission(String user, String permission, String creator) {
        return ACE.builder(user, permission).creator(creator).build();
    }
}
