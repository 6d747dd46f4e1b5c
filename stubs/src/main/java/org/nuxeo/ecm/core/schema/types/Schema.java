/* Stand-in for the platform's schema (not the platform's code): a name, a prefix and typed fields. */
package org.nuxeo.ecm.core.schema.types;

import java.util.Map;

public class Schema {

    private final String name;

    private final String prefix;

    private final Map<String, Type> fields;

    public Schema(String name, String prefix, Map<String, Type> fields) {
        this.name = name;
        this.prefix = prefix == null || prefix.isEmpty() ? name : prefix;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public Map<String, Type> getFields() {
        return fields;
    }
}
