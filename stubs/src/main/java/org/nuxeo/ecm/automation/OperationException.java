/* Stand-in for the platform's operation failure (not the platform's code). */
package org.nuxeo.ecm.automation;

public class OperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperationException(String message) {
        super(message);
    }

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
