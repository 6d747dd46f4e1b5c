/* Stand-in for the platform's versioning options (not the platform's code). */
package org.nuxeo.ecm.core.api;

public enum VersioningOption {
    MINOR, MAJOR
}
