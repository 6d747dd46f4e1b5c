/* Stand-in for the platform's indexing JSON writer (not the platform's code): system fields, then each schema's properties. */
package org.nuxeo.elasticsearch.io;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Map;

import org.nuxeo.ecm.automation.core.util.DateTimeFormat;
import org.nuxeo.ecm.automation.core.util.JSONPropertyWriter;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.model.Property;

public class JsonESDocumentWriter {

    public void writeESDocument(JsonGenerator jg, DocumentModel doc, String[] schemas,
            Map<String, String> contextParameters) throws IOException {
        jg.writeStartObject();
        // Only three system fields are written here; the platform's writer also writes fields such
        // as ecm:repository, ecm:name and ecm:acl.
        jg.writeStringField("ecm:uuid", doc.getId());
        jg.writeStringField("ecm:primaryType", doc.getType());
        jg.writeStringField("ecm:path", doc.getPathAsString());
        writeSchemas(jg, doc, schemas);
        jg.writeEndObject();
        jg.flush();
    }

    protected void writeSchemas(JsonGenerator jg, DocumentModel doc, String[] schemas) throws IOException {
        for (String schema : schemas == null ? doc.getSchemas() : schemas) {
            writeProperties(jg, doc, schema, null);
        }
    }

    public static void writeProperties(JsonGenerator jg, DocumentModel doc, String schema,
            Map<String, String> contextParameters) throws IOException {
        for (Property p : doc.getPropertyObjects(schema)) {
            jg.writeFieldName(p.getName());
            JSONPropertyWriter.writePropertyValue(jg, p, DateTimeFormat.W3C, null);
        }
    }
}
