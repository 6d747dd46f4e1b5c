/*
 * Returns the project ancestor of the input document by delegating entirely to
 * AMZDUtils.getParentProject with the caller's session, so what counts as a project, and what
 * comes back when none exists, is decided there.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

@Operation(id = GetParentProjectOperation.ID, category = "Fetch", label = "Get parent project", description = "Get parent project, applies to assets within a Project's SubFolders")
public class GetParentProjectOperation {

    public final static String ID = "Repository.GetParentProject";
    @Context
    protected OperationContext context;

    @Context
    protected CoreSession session;

    @OperationMethod
    public DocumentModel run(DocumentModel docModel) {
        return AMZDUtils.getParentProject(docModel, session);
    }
}
