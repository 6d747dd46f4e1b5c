/* Stand-in for the platform's access control list (not the platform's code): named, ordered entries. */
package org.nuxeo.ecm.core.api.security;

import java.util.ArrayList;

public class ACL extends ArrayList<ACE> {

    private static final long serialVersionUID = 1L;

    public static final String LOCAL_ACL = "local";

    private final String name;

    public ACL(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
