/*
 * Finds, among a fixture's direct children, the folder whose name matches the company document's
 * name, ignoring case. The fixture's children are read with the caller's session, while the
 * company document is loaded through a system session, so that lookup does not depend on the
 * caller's rights to it. Blank input ids, or no matching child, give null.
 */
package amazon.devices.core.operation;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CloseableCoreSession;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IdRef;

@Operation(id = GetUserAccessFolderByFixtureParticipant.ID, category = "Fetch", label = "Get the UserAccessFolder by Fixture and its Participant", description = "")
public class GetUserAccessFolderByFixtureParticipant {

    public final static String ID = "Repository.GetUserAccessFolderByFixtureParticipant";

    @Context
    protected CoreSession session;

    @Param(name = "fixtureId")
    protected String fixtureId;

    @Param(name = "companyId")
    protected String companyId;

    @OperationMethod
    public DocumentModel run() {
        if (StringUtils.isBlank(fixtureId) || StringUtils.isBlank(companyId)) {
            return null;
        }
        DocumentModelList fixtureChildren = session.getChildren(new IdRef(fixtureId));
        DocumentModel participant;
        // The system session is closed when the block ends; after that, only the loaded document's
        // name is used.
        try (CloseableCoreSession sysSession = CoreInstance.openCoreSessionSystem(null)) {
            participant = sysSession.getDocument(new IdRef(companyId));
        }
        // Example: a company named vendor-a matches a child named Vendor-A; if several children
        // match, the first in getChildren order is returned.
        return fixtureChildren.stream().filter(child -> child.getName().equalsIgnoreCase(participant.getName()))
                .findFirst().orElse(null);
    }
}
