/* Stand-in for the platform's missing-rights exception (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class DocumentSecurityException extends NuxeoException {

    private static final long serialVersionUID = 1L;

    public DocumentSecurityException(String message) {
        super(message);
    }
}
