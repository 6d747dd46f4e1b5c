/* Stand-in for the platform's id reference (not the platform's code). */
package org.nuxeo.ecm.core.api;

public class IdRef extends DocumentRef {

    private static final long serialVersionUID = 1L;

    public IdRef(String value) {
        super(value);
    }
}
