/* Stand-in for the platform's event context (not the platform's code): the session, principal and properties an event carries. */
package org.nuxeo.ecm.core.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;

public class EventContext {

    private final CoreSession session;

    private final NuxeoPrincipal principal;

    private final Map<String, Serializable> properties = new HashMap<>();

    public EventContext(CoreSession session, NuxeoPrincipal principal) {
        this.session = session;
        this.principal = principal;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public NuxeoPrincipal getPrincipal() {
        return principal;
    }

    public String getRepositoryName() {
        return session == null ? null : session.getRepositoryName();
    }

    public Serializable getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Serializable value) {
        properties.put(key, value);
    }

    public void setProperties(Map<String, Serializable> properties) {
        this.properties.putAll(properties);
    }

    public void setCategory(String category) {
        setProperty("category", category);
    }

    public Event newEvent(String name) {
        return new Event(name, this);
    }
}
