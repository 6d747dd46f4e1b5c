/*
 * Turns a list of download-record documents into a CSV blob with one header row and one
 * CRLF-terminated row per document. Each row holds the title, the downloader, the event date and
 * two multi-valued properties; writeListProperty folds each of those into a single cell. All rows
 * are built in one StringBuilder, which is wrapped at the end as a UTF-8 text/csv blob named
 * Download_Records.csv.
 */
package amazon.devices.core.operation;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.schema.types.ListType;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.ecm.platform.csv.export.io.DocumentPropertyCSVWriter;

@Operation(id = DownloadRecordCsvExport.ID, category = "Document", label = "AMZD DOWNLOAD RECORD CSV EXPORT", description = "Get a list of download records")
public class DownloadRecordCsvExport {

    public static final String ID = "AMZD.DownloadRecordCsvExport";

    protected static final Log log = LogFactory.getLog(DownloadRecordCsvExport.class);

    @Context
    protected CoreSession session;
    
    @Context
    protected OperationContext ctx;

    @OperationMethod
    public Blob run(DocumentModelList documentModels) {

        StringBuilder content = new StringBuilder();
        // The header's column order must match the append order in the loop below, or the cells
        // shift under the wrong headings.
        content.append("Title,Download User,Download Date,Marketing Name,Retail Asset Type\r\n");
        for(DocumentModel doc : documentModels){
            // Only the title goes through injection escaping; text columns are quoted where they
            // hold a comma, a quote or a line break.
            content.append(StringEscapeUtils.escapeCsv(DocumentPropertyCSVWriter.escapeInjectableValue(doc.getTitle()))).append(",");
            content.append(StringEscapeUtils.escapeCsv((String) doc.getPropertyValue("downloadrecord:downloader"))).append(",");
            // The date is cast to GregorianCalendar and written unquoted in its ZonedDateTime
            // form. A record without a date throws NullPointerException at toZonedDateTime.
            Calendar downloadDate = (Calendar) doc.getPropertyValue("downloadrecord:event_date");
            content.append(((GregorianCalendar) downloadDate).toZonedDateTime()).append(",");
            // An absent or empty list leaves the cell empty, but the separator is still appended,
            // so later columns stay aligned.
            writeListProperty(content, doc.getProperty("downloadrecord:marketing_names"));
            content.append(",");
            writeListProperty(content, doc.getProperty("downloadrecord:retail_asset_types"));
            content.append("\r\n");
        }

        return Blobs.createBlob(String.valueOf(content), "text/csv", "UTF-8", "Download_Records.csv");
    }

    /**
     * Encodes each list item with the list's item type and joins the results with " | ". The
     * joined string is then CSV-escaped as a single cell, so values [Echo, Kindle] become Echo |
     * Kindle. Writes nothing when the property or its value is null, and the value is expected to
     * be an Object array.
     */
    private void writeListProperty(StringBuilder content, Property property) {
        if (property == null || property.getValue() == null) {
            return;
        }
        ListType type = (ListType) property.getType();
        Object[] array = (Object[]) property.getValue();
        Type itemType = type.getFieldType();
        String value = Arrays.stream(array)
                .map(itemType::encode)
                .collect(Collectors.joining(" | "));
        content.append(StringEscapeUtils.escapeCsv(value));
    }
}
