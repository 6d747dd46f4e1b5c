/* Stand-in for the platform's descriptor contract (not the platform's code). */
package org.nuxeo.runtime.model;

public interface Descriptor {

    String getId();
}
