/* Stand-in for the platform's base runtime exception (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class NuxeoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NuxeoException(String message) {
        super(message);
    }

    public NuxeoException(String message, Throwable cause) {
        super(message, cause);
    }
}
