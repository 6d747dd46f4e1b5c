/* Stand-in for the platform's event (not the platform's code). */
package org.nuxeo.ecm.core.event;

public class Event {

    private final String name;

    private final EventContext context;

    private final long time = System.currentTimeMillis();

    public Event(String name, EventContext context) {
        this.name = name;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public EventContext getContext() {
        return context;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return name;
    }
}
