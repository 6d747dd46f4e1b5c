/* Stand-in for the platform's path reference (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class PathRef implements DocumentRef {

    private static final long serialVersionUID = 1L;

    public final String value;

    public PathRef(String value) {
        this.value = value;
    }

    @Override
    public Object reference() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PathRef && String.valueOf(value).equals(String.valueOf(((PathRef) other).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
