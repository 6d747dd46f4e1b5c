/* Stand-in for the platform's UI type manager (not the platform's code): handed to folder importers, which here do not read it. */
package org.nuxeo.ecm.platform.types;

public interface TypeManager {
}
