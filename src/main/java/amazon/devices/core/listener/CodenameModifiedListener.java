/*
 * On "documentModified" for live Codename documents under the access-controlled codenames folder,
 * rebuilds the "codename" ACL on the linked device document. The old ACL is dropped, and one
 * view_noDownload entry is added for each user or group in codename:user_access, with the session
 * principal recorded as creator. Because the ACL is rebuilt each time, a user or group taken out
 * of the codename loses its entry on the device at the next modification.
 */
package amazon.devices.core.listener;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;

public class CodenameModifiedListener implements PostCommitEventListener {

    private static final Log logger = LogFactory.getLog(CodenameModifiedListener.class);

    @Override
    public void handleEvent(EventBundle events) {
        for (final Event event : events) {
            if (!event.getName().equals("documentModified")) {
                continue;
            }
            EventContext ctx = event.getContext();
            if (!(ctx instanceof DocumentEventContext)) {
                continue;
            }
            DocumentModel doc = ((DocumentEventContext) ctx).getSourceDocument();
            if (doc == null) {
                continue;
            }

            String type = doc.getType();
            String docPath = doc.getPathAsString();
            if ("Codename".equals(type)) {
                // Proxies and versions are skipped, and so is any document whose path does not
                // start with the access-controlled prefix.
                if (!doc.isProxy() && !doc.isVersion() && docPath.startsWith("/default-domain/Device Management/Codenames/Access Controlled")) {
                    addPermission((DocumentEventContext) ctx, doc);
                }
            }
        }
    }

    /**
     * Stops with an error log when the codename has no device id or the id points to no document.
     * Otherwise it edits the device's ACP, or a new empty one if the device has none.
     */
    private void addPermission(DocumentEventContext ctx, DocumentModel doc) {
        String productId = (String) doc.getPropertyValue("codename:device");
        if (productId == null) {
            logger.error("No device in the codename");
            return;
        }

        // exists is checked first, so a device id that points to nothing leads to a logged error
        // instead of an exception from getDocument.
        DocumentModel product = ctx.getCoreSession().exists(new IdRef(productId)) ? ctx.getCoreSession().getDocument(new IdRef(productId)) : null;
        if (product == null) {
            logger.error(String.format("Cannot find device with device id:[%s]", productId));
            return;
        }
        ACP productAcp = product.getACP() != null ? product.getACP() : new ACPImpl();

        // Removing the ACL before adding entries keeps repeated modifications from piling up
        // duplicates: the same list always leaves the same entries.
        productAcp.removeACL("codename");

        // When user_access is null, the ACL stays removed, so clearing the field takes away all
        // codename-based access. For example, ["groupA","userB"] gives two entries.
        if (doc.getPropertyValue("codename:user_access") != null) {
            List<String> accessControlledUserGroups = Arrays.asList((String[]) doc.getPropertyValue("codename:user_access"));
            for (String userOrGroup : accessControlledUserGroups) {
                productAcp.addACE("codename", assignPermission(userOrGroup, "view_noDownload",
                        ctx.getCoreSession().getPrincipal().getName()));
            }
        }
        // The ACP is written back with overwrite true; the other ACLs survive because they were
        // read from the device along with it.
        product.setACP(productAcp, true);
    }

    /**
     * Builds an ACE that grants the permission and records who created it.
     */
    private ACE assignPermission(String user, String permission, String creator) {
        return ACE.builder(user, permission).creator(creator).build();
    }
}
