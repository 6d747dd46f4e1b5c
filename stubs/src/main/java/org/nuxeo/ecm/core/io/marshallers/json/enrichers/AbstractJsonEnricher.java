/* Stand-in for the platform's JSON enricher base (not the platform's code). */
package org.nuxeo.ecm.core.io.marshallers.json.enrichers;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public abstract class AbstractJsonEnricher<T> {

    private final String name;

    public AbstractJsonEnricher(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void write(JsonGenerator jg, T entity) throws IOException;
}
