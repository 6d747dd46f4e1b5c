/* Stand-in for the platform's post-commit listener contract (not the platform's code). */
package org.nuxeo.ecm.core.event;

public interface PostCommitEventListener {

    void handleEvent(EventBundle events);
}
