/* Stand-in for the platform's access control policy (not the platform's code). */
package org.nuxeo.ecm.core.api.security;

import java.io.Serializable;
import java.util.List;

public interface ACP extends Serializable {

    List<ACL> getACLs();

    ACL getACL(String name);

    boolean addACE(String aclName, ACE ace);

    boolean removeACL(String aclName);

    boolean blockInheritance(String aclName, String username);
}
