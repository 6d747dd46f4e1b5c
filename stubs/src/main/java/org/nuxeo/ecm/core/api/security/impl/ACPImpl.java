/* Stand-in for the platform's access control policy (not the platform's code). */
package org.nuxeo.ecm.core.api.security.impl;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.SecurityConstants;

public class ACPImpl implements ACP {

    private static final long serialVersionUID = 1L;

    private final List<ACL> acls = new ArrayList<>();

    /**
     * Gives the live list in this stub, so a caller's changes alter this policy; the platform's
     * getACLs gives an array.
     */
    @Override
    public List<ACL> getACLs() {
        return acls;
    }

    @Override
    public ACL getACL(String name) {
        return acls.stream().filter(acl -> acl.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean addACE(String aclName, ACE ace) {
        ACL acl = getACL(aclName);
        if (acl == null) {
            acl = new ACL(aclName);
            acls.add(acl);
        }
        if (acl.contains(ace)) {
            return false;
        }
        // entries go before a block of inheritance, which must stay last
        int block = acl.indexOf(blockEntry(null));
        acl.add(block < 0 ? acl.size() : block, ace);
        return true;
    }

    @Override
    public boolean removeACL(String aclName) {
        return acls.removeIf(acl -> acl.getName().equals(aclName));
    }

    @Override
    public boolean blockInheritance(String aclName, String username) {
        ACL acl = getACL(aclName);
        if (acl != null && acl.contains(blockEntry(null))) {
            return false;
        }
        return addACE(aclName, blockEntry(username));
    }

    private static ACE blockEntry(String creator) {
        return ACE.builder(SecurityConstants.EVERYONE, SecurityConstants.EVERYTHING).isGranted(false).creator(creator).build();
    }

    /** A copy, so that a caller's changes reach a document only through setACP. */
    public ACPImpl copy() {
        ACPImpl copy = new ACPImpl();
        for (ACL acl : acls) {
            ACL aclCopy = new ACL(acl.getName());
            aclCopy.addAll(acl);
            copy.acls.add(aclCopy);
        }
        return copy;
    }
}
