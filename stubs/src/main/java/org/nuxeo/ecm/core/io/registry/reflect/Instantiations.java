/* Stand-in for the platform's marshaller instantiation modes (not the platform's code). */
package org.nuxeo.ecm.core.io.registry.reflect;

public enum Instantiations {
    SINGLETON
}
