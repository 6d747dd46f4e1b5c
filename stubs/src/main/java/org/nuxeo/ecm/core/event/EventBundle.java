/* Stand-in for the platform's event bundle (not the platform's code): the events of one commit. */
package org.nuxeo.ecm.core.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventBundle implements Iterable<Event> {

    private final List<Event> events;

    public EventBundle(List<Event> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public Iterator<Event> iterator() {
        return events.iterator();
    }
}
