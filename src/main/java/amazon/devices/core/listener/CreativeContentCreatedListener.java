/*
 * On "documentCreated" for CreativeContent documents, makes sure there is a group named after the
 * document and gives it view_noDownload, Download, Edit and CreateContents in the document's
 * "local" ACL. handleEvent filters the bundle down to document events whose source is a
 * CreativeContent. createGroup creates the group if needed, sets the ACEs and saves the event's
 * session.
 */
package amazon.devices.core.listener;

import java.util.Collections;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.security.ACE;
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

public class CreativeContentCreatedListener implements PostCommitEventListener {

    @Override
    public void handleEvent(EventBundle events) {
        for (final Event event : events) {
            if (!event.getName().equals("documentCreated")) {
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
            if ("CreativeContent".equals(type)) {
                createGroup((DocumentEventContext) ctx, doc);
            }
        }
    }

    private void createGroup(DocumentEventContext ctx, DocumentModel doc) {
        // Spaces become underscores and nothing else changes. For example, "Launch Kit" becomes
        // the group "Launch_Kit".
        NuxeoGroup group = new NuxeoGroupImpl(doc.getName().replace(" ", "_"));
        UserManager userManager = Framework.getService(UserManager.class);

        // The parent group CXLabs_Consumer is set only on a newly created group; an existing group
        // is left as it is.
        if (userManager.getGroup(group.getName()) == null) {
            group.setParentGroups(Collections.singletonList("CXLabs_Consumer"));
            userManager.createGroup(group.getModel());
        }

        // The document's ACP is used when present, otherwise a new empty one, and the four grants
        // are added to its "local" ACL.
        ACP creativeAcp = doc.getACP() != null ? doc.getACP() : new ACPImpl();
        creativeAcp.addACE("local", assignPermission(group.getName(), "view_noDownload"));
        creativeAcp.addACE("local", assignPermission(group.getName(), "Download"));
        creativeAcp.addACE("local", assignPermission(group.getName(), "Edit"));
        creativeAcp.addACE("local", assignPermission(group.getName(), "CreateContents"));
        // The ACP is written with overwrite true and then saved, so the grants are stored in the
        // session the event came with.
        doc.setACP(creativeAcp, true);
        ctx.getCoreSession().save();
    }

    /**
     * Builds a plain grant of the permission to the group, with no creator recorded.
     */
    private ACE assignPermission(String user, String permission) {
        return ACE.builder(user, permission).build();
    }
}
