/* Stand-in for the platform's field type (not the platform's code): string, long, boolean, date, blob or complex. */
package org.nuxeo.ecm.core.schema.types;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.nuxeo.ecm.core.schema.utils.DateParser;

public class Type implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /** Fields of a complex type, by local name; null for a simple type. */
    private final Map<String, Type> fields;

    public Type(String name, Map<String, Type> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public boolean isComplexType() {
        return fields != null;
    }

    public boolean isListType() {
        return false;
    }

    public String encode(Object value) {
        if (value instanceof Calendar) {
            return DateParser.formatW3CDateTime(((Calendar) value).getTime());
        }
        return value == null ? null : value.toString();
    }

    /** The value in the form stored for this type: dates as calendars, numbers as longs, complex values as maps. */
    @SuppressWarnings("unchecked")
    public Serializable normalize(Object value) {
        if (value == null) {
            return null;
        }
        if ("date".equals(name) && value instanceof Date) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime((Date) value);
            return calendar;
        }
        if ("long".equals(name) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (isComplexType() && value instanceof Map) {
            Map<String, Serializable> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> {
                Type fieldType = fields.get(k);
                map.put(k, fieldType == null ? (Serializable) v : fieldType.normalize(v));
            });
            return (Serializable) map;
        }
        return (Serializable) value;
    }
}
