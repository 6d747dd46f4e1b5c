/* Stand-in for the platform's closeable session (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class CloseableCoreSession extends CoreSession implements AutoCloseable {

    public CloseableCoreSession(NuxeoPrincipal principal, boolean system) {
        super(principal, system);
    }

    @Override
    public void close() {
    }
}
