/*
 * Returns the direct children of the document whose id is given as companyId, read with the
 * caller's session; a blank or missing id returns an empty list without any lookup.
 */
package amazon.devices.core.operation;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

@Operation(id = GetRoleUsersByCompany.ID, category = "Fetch", label = "Get Role Users by Company", description = "")
public class GetRoleUsersByCompany {

    public final static String ID = "Repository.GetRoleUsersByCompany";

    @Context
    protected OperationContext context;

    @Context
    protected CoreSession session;

    @Param(name = "companyId")
    protected String companyId;

    @OperationMethod
    public DocumentModelList run() throws OperationException {
        if (StringUtils.isBlank(companyId)) {
            return new DocumentModelListImpl(Collections.emptyList());
        }
        // The id goes straight into an IdRef without checking the document's type, so the children
        // of any document the caller can reach are returned.
        return session.getChildren(new IdRef(companyId));
    }
}
