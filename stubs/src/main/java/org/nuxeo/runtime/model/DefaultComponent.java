/* Stand-in for the platform's base component (not the platform's code): receives the contributions to its extension points. */
package org.nuxeo.runtime.model;

public class DefaultComponent {

    public void registerContribution(Object contribution, String extensionPoint, ComponentInstance contributor) {
    }
}
