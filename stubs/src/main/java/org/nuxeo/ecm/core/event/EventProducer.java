/* Stand-in for the platform's event producer (not the platform's code). */
package org.nuxeo.ecm.core.event;

public interface EventProducer {

    void fireEvent(Event event);
}
