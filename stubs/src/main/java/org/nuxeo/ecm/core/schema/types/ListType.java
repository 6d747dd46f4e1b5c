/* Stand-in for the platform's list type (not the platform's code): simple items as an array, complex items as a list of maps. */
package org.nuxeo.ecm.core.schema.types;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListType extends Type {

    private static final long serialVersionUID = 1L;

    private final Type fieldType;

    public ListType(Type fieldType) {
        super(fieldType.getName() + "[]", null);
        this.fieldType = fieldType;
    }

    public Type getFieldType() {
        return fieldType;
    }

    @Override
    public boolean isListType() {
        return true;
    }

    @Override
    public Serializable normalize(Object value) {
        if (value == null) {
            return null;
        }
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        if (fieldType.isComplexType()) {
            ArrayList<Serializable> list = new ArrayList<>();
            items.forEach(item -> list.add(fieldType.normalize(item)));
            return list;
        }
        if ("string".equals(fieldType.getName())) {
            return items.stream().map(item -> item == null ? null : item.toString()).toArray(String[]::new);
        }
        return items.stream().map(fieldType::normalize).toArray(Serializable[]::new);
    }
}
