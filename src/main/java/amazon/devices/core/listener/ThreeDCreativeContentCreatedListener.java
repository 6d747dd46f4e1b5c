/*
 * Grants access on newly created ThreeDCreativeContent documents once the creating transaction has
 * committed. handleEvent drops events that are not creations, lack a document context or source
 * document, or carry another type, then passes the document and its context to createGroup.
 * createGroup makes sure a group named after the document exists under the UserManager service,
 * adds four access entries for that group to the document's local ACL and saves through the
 * event's core session.
 */
package amazon.devices.core.listener;

import static org.nuxeo.ecm.core.api.event.DocumentEventTypes.DOCUMENT_CREATED;

import java.util.Collections;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.platform.usermanager.NuxeoGroupImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

/**
 * Listen Document Created event on ThreeDCreativeContent type to create a group named after the document and grant
 * it the related permissions only for corresponding content.
 */


public class ThreeDCreativeContentCreatedListener implements PostCommitEventListener {

    public void handleEvent(EventBundle events) {
        for (Event event : events) {
            if (!event.getName().equals(DOCUMENT_CREATED)) {
                continue;
            }
            EventContext ctx = event.getContext();
            if (!(ctx instanceof DocumentEventContext)) {
                continue;
            }
            // The context type was checked above, so this cast cannot fail.
            DocumentModel doc = ((DocumentEventContext) ctx).getSourceDocument();
            if (doc == null) {
                continue;
            }

            String type = doc.getType();
            if ("ThreeDCreativeContent".equals(type)) {
                createGroup((DocumentEventContext) ctx, doc);
            }
        }
    }

    private void createGroup(DocumentEventContext ctx, DocumentModel doc) {

        // The group name is the document name with each space turned into an underscore, so a
        // document named "red cube" gives the group "red_cube".
        NuxeoGroup group = new NuxeoGroupImpl(doc.getName().replace(" ", "_"));
        UserManager userManager = Framework.getService(UserManager.class);
        // A group that already exists is reused as is, and its parent groups are left untouched;
        // only a new group is placed under CXLabs_Consumer.
        if (userManager.getGroup(group.getName()) == null) {
            group.setParentGroups(Collections.singletonList("CXLabs_Consumer"));
            userManager.createGroup(group.getModel());
        }
        // A document with no ACP gets a fresh one, so the entries below always have a holder.
        ACP acp = doc.getACP() != null ? doc.getACP() : new ACPImpl();

        acp.addACE(ACL.LOCAL_ACL, assignPermission(group.getName(), "view_noDownload"));
        acp.addACE(ACL.LOCAL_ACL, assignPermission(group.getName(), "Download"));
        acp.addACE(ACL.LOCAL_ACL, assignPermission(group.getName(), "Edit"));
        acp.addACE(ACL.LOCAL_ACL, assignPermission(group.getName(), "CreateContents"));

        // The second argument asks to overwrite the document's stored ACP with this one.
        doc.setACP(acp, true);
        // The listener runs after the creating transaction, so the ACL change is written here
        // through the event's own session.
        ctx.getCoreSession().save();
    }

    private ACE assignPermission(String user, String permission) {
        return ACE.builder(user, permission).build();
    }

}
