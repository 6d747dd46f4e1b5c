/* Stand-in for the platform's property JSON writer (not the platform's code). */
package org.nuxeo.ecm.automation.core.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.schema.utils.DateParser;

public class JSONPropertyWriter {

    public static void writePropertyValue(JsonGenerator jg, Property prop, DateTimeFormat dateTimeFormat,
            String filesBaseUrl) throws IOException {
        // filesBaseUrl and the date format are ignored here, so blobs get no download URL and
        // dates are always W3C text, unlike the platform's writer.
        writeValue(jg, prop.getValue(), dateTimeFormat);
    }

    private static void writeValue(JsonGenerator jg, Object value, DateTimeFormat format) throws IOException {
        if (value == null) {
            jg.writeNull();
        } else if (value instanceof Object[] || value instanceof Collection) {
            jg.writeStartArray();
            for (Object item : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) {
                writeValue(jg, item, format);
            }
            jg.writeEndArray();
        } else if (value instanceof Map) {
            jg.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                jg.writeFieldName(entry.getKey().toString());
                writeValue(jg, entry.getValue(), format);
            }
            jg.writeEndObject();
        } else if (value instanceof Calendar) {
            jg.writeString(DateParser.formatW3CDateTime(((Calendar) value).getTime()));
        } else if (value instanceof Blob) {
            jg.writeStartObject();
            jg.writeStringField("name", ((Blob) value).getFilename());
            jg.writeStringField("mime-type", ((Blob) value).getMimeType());
            jg.writeNumberField("length", ((Blob) value).getLength());
            jg.writeEndObject();
        } else if (value instanceof Boolean) {
            jg.writeBoolean((Boolean) value);
        } else if (value instanceof Long) {
            jg.writeNumber((Long) value);
        } else {
            // Anything not matched above, a Double or an Integer for instance, is written here as
            // a JSON string, where the platform's writer writes numbers.
            jg.writeString(value.toString());
        }
    }
}
