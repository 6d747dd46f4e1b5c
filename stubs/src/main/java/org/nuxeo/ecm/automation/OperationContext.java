/* Stand-in for the platform's operation context (not the platform's code): variables, the input and the session. */
package org.nuxeo.ecm.automation;

import java.util.HashMap;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;

public class OperationContext extends HashMap<String, Object> implements AutoCloseable {

    private static final long serialVersionUID = 1L;

    private final transient CoreSession session;

    private transient Object input;

    public OperationContext() {
        this(null);
    }

    public OperationContext(CoreSession session) {
        this.session = session;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public NuxeoPrincipal getPrincipal() {
        return session == null ? null : session.getPrincipal();
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    @Override
    public void close() {
    }
}
