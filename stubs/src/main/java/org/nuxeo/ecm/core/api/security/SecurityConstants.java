/* Stand-in for the platform's security names (not the platform's code). */
package org.nuxeo.ecm.core.api.security;

public class SecurityConstants {

    public static final String EVERYONE = "Everyone";

    public static final String EVERYTHING = "Everything";

    public static final String READ = "Read";

    public static final String READ_WRITE = "ReadWrite";
}
