/* Stand-in for the platform's document reference (not the platform's code): an id or a path. */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public abstract class DocumentRef implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String value;

    protected DocumentRef(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && String.valueOf(value).equals(String.valueOf(((DocumentRef) other).value));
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
