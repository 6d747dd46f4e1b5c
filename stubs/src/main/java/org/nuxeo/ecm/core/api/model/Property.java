/* Stand-in for the platform's document property (not the platform's code): one field of a document model. */
package org.nuxeo.ecm.core.api.model;

import java.io.Serializable;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.schema.types.Field;
import org.nuxeo.ecm.core.schema.types.QName;
import org.nuxeo.ecm.core.schema.types.Type;

public class Property {

    private final DocumentModel doc;

    private final String prefix;

    private final String name;

    private final Type type;

    public Property(DocumentModel doc, String prefix, String name, Type type) {
        this.doc = doc;
        this.prefix = prefix;
        this.name = name;
        this.type = type;
    }

    /** The prefixed name, such as "dc:title". */
    public String getName() {
        return prefix + ":" + name;
    }

    public String getXPath() {
        return getName();
    }

    public Field getField() {
        return new Field(new QName(name, prefix));
    }

    public Type getType() {
        return type;
    }

    public boolean isList() {
        return type.isListType();
    }

    public Serializable getValue() {
        return doc.getPropertyValue(getXPath());
    }
}
