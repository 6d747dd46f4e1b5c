/* Stand-in for the platform's id reference (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class IdRef implements DocumentRef {

    private static final long serialVersionUID = 1L;

    public final String value;

    public IdRef(String value) {
        this.value = value;
    }

    @Override
    public Object reference() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IdRef && String.valueOf(value).equals(String.valueOf(((IdRef) other).value));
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
