/* Stand-in for the platform's base security policy (not the platform's code). */
package org.nuxeo.ecm.core.security;

public abstract class AbstractSecurityPolicy implements SecurityPolicy {
}
