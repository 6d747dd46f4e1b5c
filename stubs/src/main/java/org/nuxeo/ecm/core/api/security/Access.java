/* Stand-in for the platform's security policy answers (not the platform's code). */
package org.nuxeo.ecm.core.api.security;

public enum Access {
    GRANT, DENY, UNKNOWN
}
