/* Stand-in for the platform's synchronous listener contract (not the platform's code). */
package org.nuxeo.ecm.core.event;

public interface EventListener {

    void handleEvent(Event event);
}
