/*
 * Builds a CSV export of audit log entries by running the Audit.QueryWithPageProvider operation
 * once for each page, from the requested start page to the last page, and joining every page's
 * rows under one header. The run method passes all its query parameters unchanged to that
 * operation and changes only currentPageIndex on each later call. convertLogEntriesToString
 * appends one CRLF-terminated row per entry to a buffer shared across all pages. The finished text
 * is returned as a UTF-8 text/csv blob named by the filename parameter.
 */
package amazon.devices.core.operation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Paginable;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.platform.audit.api.LogEntry;

@Operation(id = ExportAuditLog.ID, category = "Conversion", label = "AMZD Export Audit log as CSV", description = "Get a list of Audit log and Return the rendered blob")
public class ExportAuditLog {

    public static final String ID = "AMZD.ExportAuditLog";

    protected static final Log log = LogFactory.getLog(AddToPortalCollection.class);

    private final static int MAX_ENTRIES = 500;

    public static final String DESC = "DESC";

    public static final String ASC = "ASC";

    @Context
    protected CoreSession session;

    @Context
    protected OperationContext ctx;

    @Context
    protected AutomationService service;

    /**
     * Used only as the file name of the returned blob, so a caller can rename the download without
     * affecting the query.
     */
    @Param(name = "filename", required = false, values = "output.csv")
    protected String name = "output.csv";

    @Param(name = "providerName", required = false)
    protected String providerName;

    @Param(name = "queryParams", required = false)
    protected StringList strParameters;

    @Param(name = "query", required = false)
    protected String query;

    @Param(name = "pageSize", required = false)
    protected Integer pageSize;

    /**
     * The first page fetched is this index, and the follow-up loop starts one after it, so pages
     * before it never reach the CSV.
     */
    @Param(name = "currentPageIndex", required = false)
    protected Integer currentPageIndex = 0;

    @Param(name = "namedQueryParams", required = false)
    protected Properties namedQueryParams;

    @Param(name = "sortBy", required = false, description = "Sort by properties (separated by comma)")
    protected String sortBy;

    @Param(name = "sortOrder", required = false, description = "Sort order, ASC or DESC", widget = "Option", values = {
            ASC, DESC })
    protected String sortOrder;

    @OperationMethod
    public Blob run() throws OperationException, IOException {

        StringBuffer content = new StringBuffer();

        // chain up using Audit.QueryWithPageProvider and fill the params.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("providerName", providerName);
        params.put("queryParams", strParameters);
        params.put("query", query);
        params.put("pageSize", pageSize);
        params.put("currentPageIndex", currentPageIndex);
        params.put("namedQueryParams", namedQueryParams);
        params.put("sortBy", sortBy);
        params.put("sortOrder", sortOrder);
        // The returned page object serves two purposes: its entries become rows, and its
        // getNumberOfPages value bounds the loop that fetches the remaining pages.
        Paginable<LogEntry> entries = (Paginable) service.run(ctx, "Audit.QueryWithPageProvider", params);
        // The seven header columns must stay in the same order as the fields written by
        // convertLogEntriesToString, or the values will sit under the wrong headings.
        content.append("docID,docPath,docLifeCycle,user,email,eventID,date\r\n");
        convertLogEntriesToString(entries, content);
        // look for next page!
        for (int i = currentPageIndex + 1; i < entries.getNumberOfPages(); i++) {
            // The same parameter map is reused, so provider, query, page size and sort stay
            // identical between pages and only the page index moves.
            params.put("currentPageIndex", i);
            entries = (Paginable) service.run(ctx, "Audit.QueryWithPageProvider", params);
            convertLogEntriesToString(entries, content);
        }
        return Blobs.createBlob(content.toString(), "text/csv", "UTF-8", name);

    }

    /**
     * Appends one row per entry to the shared buffer, so rows from successive pages accumulate in
     * call order.
     */
    private String convertLogEntriesToString(Paginable<LogEntry> entries, StringBuffer content) {

        for (LogEntry entry : entries) {
            content.append(entry.getDocUUID() + ",");
            // The path, user name, email and event id go through escapeCsv, which quotes values
            // holding commas, quotes or line breaks; the document id, lifecycle state and date are
            // appended as they are.
            content.append(StringEscapeUtils.escapeCsv(entry.getDocPath()) + ",");
            content.append(entry.getDocLifeCycle() + ",");
            content.append(StringEscapeUtils.escapeCsv(entry.getPrincipalName()) + ",");
            // Email is read from the entry's extended info under the key "email"; when it is
            // missing, an empty field is still written so every row keeps seven columns.
            if (entry.getExtendedInfos().get("email") != null) {
                content.append(StringEscapeUtils.escapeCsv(String.valueOf(entry.getExtendedInfos().get("email").getSerializableValue())) + ",");
            } else {
                content.append(",");
            }
            content.append(StringEscapeUtils.escapeCsv(entry.getEventId()) + ",");
            // The date is written in its default string form and ends the row with CRLF, matching
            // the header's line ending.
            content.append(entry.getEventDate() + "\r\n");
        }
        return content.toString();
    }
}
