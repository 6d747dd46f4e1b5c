/*
 * Returns the documents directly under one of three fixed user-access folders in the External User
 * Management area, chosen by a short type id. A blank id yields an empty list, an id with no
 * mapping raises an OperationException, and a mapped id lists that folder's children with the
 * caller's session.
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
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

@Operation(id = GetCompaniesByUserAccessType.ID, category = "Fetch", label = "Get Companies by User Access Type", description = "")
public class GetCompaniesByUserAccessType {

    public final static String ID = "Repository.GetCompaniesByUserAccessType";
    @Context
    protected OperationContext context;

    @Context
    protected CoreSession session;

    @Param(name = "userAccessTypeId")
    protected String userAccessTypeId;

    @OperationMethod
    public DocumentModelList run() throws OperationException {
        // A blank or missing id is treated as "nothing selected" and answered with an empty list
        // rather than an error.
        if (StringUtils.isBlank(userAccessTypeId)) {
            return new DocumentModelListImpl(Collections.emptyList());
        }
        String userAccessTypeFolderName = translateId(userAccessTypeId);
        // translateId returns null for any id it does not map, which becomes an error here;
        // matching is case-sensitive, so "Vendor" fails while "vendor" succeeds.
        if (StringUtils.isBlank(userAccessTypeFolderName)) {
            throw new OperationException(String.format("Invalid User Access Type ID %s", userAccessTypeId));
        }
        // Example: "retail" maps to "Retail Users" and lists /default-domain/External User
        // Management/Retail Users.
        return session.getChildren(
                new PathRef(String.format("/default-domain/External User Management/%s", userAccessTypeFolderName)));
    }

    /**
     * Switching on a null String would throw, but run has already rejected blank ids before
     * calling this.
     */
    private static String translateId(String userAccessTypeId) {
        switch (userAccessTypeId) {
        case "agency":
            return "Agency Users";

        case "vendor":
            return "Vendor Users";

        case "retail":
            return "Retail Users";

        default:
            return null;
        }
    }
}
