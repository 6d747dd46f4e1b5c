/* Stand-in for the platform's path reference (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class PathRef extends DocumentRef {

    private static final long serialVersionUID = 1L;

    public PathRef(String value) {
        super(value);
    }
}
