/* Stand-in for the platform's schema field (not the platform's code). */
package org.nuxeo.ecm.core.schema.types;

public class Field {

    private final QName name;

    public Field(QName name) {
        this.name = name;
    }

    public QName getName() {
        return name;
    }
}
