/* Stand-in for the platform's missing-document exception (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class DocumentNotFoundException extends NuxeoException {

    private static final long serialVersionUID = 1L;

    public DocumentNotFoundException(String message) {
        super(message);
    }
}
