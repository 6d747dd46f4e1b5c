/*
 * After commit, makes sure a group exists for each RetailExperienceContentCreation document in the
 * bundle and grants that group four permissions on the document. The group name is the document
 * name with spaces replaced by underscores. A newly created group gets RetailExperienceGeneric,
 * which is created first if missing, and CXLabs_Consumer as parents. The grants are added to the
 * document's existing local ACL, and the document's session is then saved.
 */
package amazon.devices.core.listener;

import java.util.Arrays;
import java.util.stream.StreamSupport;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.platform.usermanager.NuxeoGroupImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class RetailExperienceContentCreatedListener implements PostCommitEventListener {

    @Override
    public void handleEvent(EventBundle eventBundle) {
        // A null bundle is ignored; events without a document context are dropped before the type
        // check.
        if (eventBundle == null) {
            return;
        }
        StreamSupport.stream(eventBundle.spliterator(), false).map(Event::getContext)
                .filter(DocumentEventContext.class::isInstance).map(DocumentEventContext.class::cast)
                .map(DocumentEventContext::getSourceDocument).filter(doc -> "RetailExperienceContentCreation".equals(doc.getType()))
                .forEach(RetailExperienceContentCreatedListener::createGroup);
    }

    private static void createGroup(DocumentModel doc) {
        UserManager userManager = Framework.getService(UserManager.class);
        // A null result from the lookup is taken to mean the group does not exist yet.
        NuxeoGroup retailGenericGroup = userManager.getGroup("RetailExperienceGeneric");

        // create RetailExperienceGeneric group if not exist
        if (retailGenericGroup == null) {
            retailGenericGroup = new NuxeoGroupImpl("RetailExperienceGeneric");
            userManager.createGroup(retailGenericGroup.getModel());
        }

        // create retail group if not exist
        NuxeoGroup retailGroup = new NuxeoGroupImpl(doc.getName().replace(" ", "_"));
        // For example, a document named Store Demo gives a group named Store_Demo. Parents are set
        // only when the group is created, so an existing group keeps its current parents.
        if (userManager.getGroup(retailGroup.getName()) == null) {
            retailGroup.setParentGroups(Arrays.asList(retailGenericGroup.getName(), "CXLabs_Consumer"));
            userManager.createGroup(retailGroup.getModel());
        }

        // Get existing ACP, or create a new ACP for the asset
        ACP acp = doc.getACP() != null ? doc.getACP() : new ACPImpl();

        // Assign permission for current retail group
        acp.addACE(ACL.LOCAL_ACL, assignPermission(retailGroup.getName(), "view_noDownload"));
        // These four grants go to the retail group only; no creator is recorded on the entries.
        acp.addACE(ACL.LOCAL_ACL, assignPermission(retailGroup.getName(), "Download"));
        acp.addACE(ACL.LOCAL_ACL, assignPermission(retailGroup.getName(), "Edit"));
        acp.addACE(ACL.LOCAL_ACL, assignPermission(retailGroup.getName(), "CreateContents"));

        doc.setACP(acp, true);
        // Saves through the session the document is bound to, not through one opened here.
        doc.getCoreSession().save();
    }

    /**
     * The first argument becomes the ACE principal, which here is always a group name.
     */
    private static ACE assignPermission(String user, String permission) {
        return ACE.builder(user, permission).build();
    }
}
