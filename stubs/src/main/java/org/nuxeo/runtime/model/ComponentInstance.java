/* Stand-in for the platform's component instance handle (not the platform's code). */
package org.nuxeo.runtime.model;

public interface ComponentInstance {
}
