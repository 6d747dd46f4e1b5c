/* Stand-in for the platform's operation call in a chain (not the platform's code). */
package org.nuxeo.ecm.automation;

import java.util.HashMap;
import java.util.Map;

public class OperationParameters {

    private final String id;

    private final Map<String, Object> params = new HashMap<>();

    public OperationParameters(String id) {
        this.id = id;
    }

    public OperationParameters(String id, Map<String, ?> params) {
        this.id = id;
        this.params.putAll(params);
    }

    public OperationParameters set(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public String id() {
        return id;
    }

    public Map<String, Object> map() {
        return params;
    }
}
