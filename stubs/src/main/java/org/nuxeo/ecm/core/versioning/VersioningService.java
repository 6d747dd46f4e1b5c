/* Stand-in for the platform's versioning names (not the platform's code). */
package org.nuxeo.ecm.core.versioning;

public class VersioningService {

    public static final String VERSIONING_OPTION = "VersioningOption";
}
