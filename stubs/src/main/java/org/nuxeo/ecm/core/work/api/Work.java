/* Stand-in for the platform's work contract (not the platform's code). */
package org.nuxeo.ecm.core.work.api;

public interface Work {

    String getId();

    void work();
}
