/* Stand-in for the platform's security policy contract (not the platform's code). */
package org.nuxeo.ecm.core.security;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.Access;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;

public interface SecurityPolicy {

    Access checkPermission(Document doc, ACP mergedAcp, NuxeoPrincipal principal, String permission,
            String[] resolvedPermissions, String[] additionalPrincipals);

    boolean isRestrictingPermission(String permission);

    boolean isExpressibleInQuery(String repositoryName);

    SQLQuery.Transformer getQueryTransformer(String repositoryName);
}
