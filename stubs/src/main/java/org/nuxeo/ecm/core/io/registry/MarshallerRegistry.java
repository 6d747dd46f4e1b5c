/* Stand-in for the platform's marshaller registry (not the platform's code): a document's JSON with the enrichers asked for by name. */
package org.nuxeo.ecm.core.io.registry;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.io.marshallers.json.enrichers.AbstractJsonEnricher;

public class MarshallerRegistry {

    private final List<AbstractJsonEnricher<DocumentModel>> enrichers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void register(String className) throws ReflectiveOperationException {
        enrichers.add((AbstractJsonEnricher<DocumentModel>) Class.forName(className).getDeclaredConstructor()
                                                                  .newInstance());
    }

    public String write(DocumentModel doc, String... enricherNames) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator jg = new JsonFactory().createGenerator(out)) {
            // Only the uid, type and title fields come before the enrichers, whereas the
            // platform's document writer also writes fields such as repository, path and state.
            jg.writeStartObject();
            jg.writeStringField("entity-type", "document");
            jg.writeStringField("uid", doc.getId());
            jg.writeStringField("type", doc.getType());
            jg.writeStringField("title", doc.getTitle());
            jg.writeObjectFieldStart("contextParameters");
            for (AbstractJsonEnricher<DocumentModel> enricher : enrichers) {
                if (Arrays.asList(enricherNames).contains(enricher.getName())) {
                    enricher.write(jg, doc);
                }
            }
            jg.writeEndObject();
            jg.writeEndObject();
        }
        return out.toString();
    }
}
