/* Stand-in for the platform's event service (not the platform's code): synchronous listeners at once, post-commit ones with the events since the last delivery. */
package org.nuxeo.ecm.core.event;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.runtime.api.Framework;
import org.w3c.dom.Element;

public class EventService implements EventProducer {

    private static class Registration {

        final Object listener;

        final List<String> events;

        Registration(Object listener, List<String> events) {
            this.listener = listener;
            this.events = events;
        }

        boolean accepts(Event event) {
            return (events.isEmpty() || events.contains(event.getName()))
                    && (!(listener instanceof PostCommitFilteringEventListener)
                            || ((PostCommitFilteringEventListener) listener).acceptEvent(event));
        }
    }

    private final List<Registration> listeners = new ArrayList<>();

    private List<Event> pending = new ArrayList<>();

    /** Takes a listener contribution: its class and the events it is registered for. */
    public void addListener(Element element) throws ReflectiveOperationException {
        Object listener = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
        List<String> events = new ArrayList<>();
        org.nuxeo.ecm.core.schema.SchemaManager.children(element, "event")
                                               .forEach(e -> events.add(e.getTextContent().trim()));
        listeners.add(new Registration(listener, events));
    }

    @Override
    public void fireEvent(Event event) {
        pending.add(event);
        for (Registration registration : listeners) {
            if (registration.listener instanceof EventListener && registration.accepts(event)) {
                ((EventListener) registration.listener).handleEvent(event);
            }
        }
    }

    /** The stand-in's commit: delivers the pending events to the post-commit listeners, then runs the scheduled works, until nothing is left. */
    public void waitForAsyncCompletion() {
        WorkManager workManager = Framework.getService(WorkManager.class);
        while (!pending.isEmpty() || workManager.hasScheduled()) {
            List<Event> events = pending;
            pending = new ArrayList<>();
            for (Registration registration : listeners) {
                if (registration.listener instanceof PostCommitEventListener) {
                    List<Event> accepted = events.stream().filter(registration::accepts).collect(Collectors.toList());
                    if (!accepted.isEmpty()) {
                        ((PostCommitEventListener) registration.listener).handleEvent(new EventBundle(accepted));
                    }
                }
            }
            workManager.runScheduled();
        }
    }
}
