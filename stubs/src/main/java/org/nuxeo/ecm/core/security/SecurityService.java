/* Stand-in for the platform's security service (not the platform's code): the registered policies first, then the ACLs from the document up. */
package org.nuxeo.ecm.core.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.Access;
import org.nuxeo.ecm.core.api.security.SecurityConstants;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.model.Repository;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;

public class SecurityService {

    /**
     * These fixed sets stand in for the permission groups that Read and ReadWrite cover; the
     * platform resolves such groups through its permission provider's registered definitions
     * instead.
     */
    private static final Set<String> READ = Set.of("Read", "Browse", "ReadProperties", "ReadChildren", "ReadVersion");

    private static final Set<String> WRITE = Set.of("Write", "WriteProperties", "AddChildren", "RemoveChildren",
            "Remove", "WriteLifeCycle", "Version");

    private final List<SecurityPolicy> policies = new ArrayList<>();

    public void addPolicy(SecurityPolicy policy) {
        policies.add(policy);
    }

    public List<SQLQuery.Transformer> getQueryTransformers() {
        List<SQLQuery.Transformer> transformers = new ArrayList<>();
        for (SecurityPolicy policy : policies) {
            // Each policy is asked only about the repository named default, where the platform
            // asks about the repository being queried.
            if (policy.isExpressibleInQuery("default")) {
                transformers.add(policy.getQueryTransformer("default"));
            }
        }
        return transformers;
    }

    public boolean checkPermission(Document doc, NuxeoPrincipal principal, String permission) {
        for (SecurityPolicy policy : policies) {
            Access access = policy.checkPermission(doc, doc.acp, principal, permission, new String[] { permission },
                    new String[0]);
            if (access != Access.UNKNOWN) {
                return access == Access.GRANT;
            }
        }
        List<String> principals = principal.getAllGroups();
        principals.add(principal.getName());
        principals.add(SecurityConstants.EVERYONE);
        for (Document d = doc; d != null; d = d.parentId == null ? null : Repository.get(d.parentId)) {
            if (d.acp == null) {
                continue;
            }
            for (ACL acl : d.acp.getACLs()) {
                for (ACE ace : acl) {
                    if (principals.contains(ace.getUsername()) && covers(ace.getPermission(), permission)) {
                        return ace.isGranted();
                    }
                }
            }
        }
        return false;
    }

    private static boolean covers(String granted, String permission) {
        return granted.equals(permission) || SecurityConstants.EVERYTHING.equals(granted)
                || (SecurityConstants.READ.equals(granted) && READ.contains(permission))
                || (SecurityConstants.READ_WRITE.equals(granted) && (READ.contains(permission) || WRITE.contains(permission)));
    }
}
