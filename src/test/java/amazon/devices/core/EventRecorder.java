package amazon.devices.core;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventListener;

/** A listener that a test contribution registers, to see the events the plug-in fires. */
public class EventRecorder implements EventListener {

    public static final List<String> EVENTS = new ArrayList<>();

    @Override
    public void handleEvent(Event event) {
        EVENTS.add(event.getName());
    }
}
