/* Stand-in for the platform's schema field (not the platform's code). */
package org.nuxeo.ecm.core.schema.types;

public class Field {

    private final QName name;

    private final Type type;

    public Field(QName name, Type type) {
        this.name = name;
        this.type = type;
    }

    public QName getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
