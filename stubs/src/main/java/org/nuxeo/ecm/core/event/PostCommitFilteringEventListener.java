/* Stand-in for the platform's filtering post-commit listener contract (not the platform's code). */
package org.nuxeo.ecm.core.event;

public interface PostCommitFilteringEventListener extends PostCommitEventListener {

    boolean acceptEvent(Event event);
}
