/*
 * Mails users who downloaded documents. It queries the audit log for "downloaded" events in
 * category userDownload on the target document ids and groups the entries by the downloader's
 * email, then by document UUID. Each downloader gets one mail listing the file names taken from
 * their entries' paths. The list variant also sends the Program_Mgmt group one mail listing all
 * the input titles. Both sendEmail overloads write an HTML list into the injected context under
 * "docList" just before running Document.Mail, so each send overwrites the list left by the
 * previous one.
 */
package amazon.devices.core.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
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
import org.nuxeo.ecm.automation.features.PlatformFunctions;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.platform.audit.api.LogEntry;
import org.nuxeo.runtime.api.Framework;

@Operation(id = EmailUserDownloadedArchivingContent.ID, category = "Document", label = "AMZD.EmailUserDownloadedArchivingContent", description = "Send an email notification to the users who downloaded the content which is being archived.")
public class EmailUserDownloadedArchivingContent {

    public static final String ID = "AMZD.EmailUserDownloadedArchivingContent";

    private static final Log log = LogFactory.getLog(EmailUserDownloadedArchivingContent.class);

    @Context
    protected CoreSession session;

    @Context
    protected OperationContext context;

    @Context
    protected AutomationService automationService;

    /**
     * from, message and subject go unchanged into every Document.Mail call, whether it goes to a
     * downloader or to the group.
     */
    @Param(name = "from")
    protected String from;

    @Param(name = "message", widget = "MailTemplate")
    protected String message;

    @Param(name = "subject")
    protected String subject;

    @OperationMethod
    public DocumentModel run(DocumentModel documentModel) throws OperationException {
        // A single id is passed as the whole targetDocumentsUUID value.
        Map<String, Map<String, LogEntry>> userDownloadMap = buildUserDownloadMap(documentModel.getId());
        StringList emailList = new StringList(userDownloadMap.keySet());
        if (emailList.isEmpty()) {
            log.warn("No download record for doc: " + documentModel.getId());
        } else {
            // One mail per downloader, listing that user's entries. This variant does not set the
            // context input and does not mail the Program_Mgmt group.
            userDownloadMap.forEach((email, rec) -> sendEmail(new StringList(List.of(email)), rec.values()));
        }

        return documentModel;
    }

    @OperationMethod
    public DocumentModelList run(DocumentModelList documentModelList) throws OperationException {
        // Returning early on an empty list also keeps get(0) below from failing.
        if (documentModelList.isEmpty()) {
            return documentModelList;
        }

        // Ids are joined with a trailing comma, such as "a1,b2,", and passed as one string to the
        // page provider.
        StringBuilder docIds = new StringBuilder();

        final List<String> docTitles = new ArrayList<>();

        documentModelList.forEach(documentModel -> {
            docIds.append(documentModel.getId()).append(",");
            docTitles.add(documentModel.getTitle());
        });

        Map<String, Map<String, LogEntry>> userDownloadMap = buildUserDownloadMap(docIds.toString());

        // The mail operation runs against the context input.
        context.setInput(documentModelList.get(0));

        userDownloadMap.forEach((email, rec) -> {
            StringList emailList = new StringList();
            emailList.add(email);
            sendEmail(emailList, rec.values());
        });


        // A null recipient list skips the group mail; an empty one is stopped by the guard in
        // sendEmail.
        PlatformFunctions platformFunctions = new PlatformFunctions();

        StringList recipients = platformFunctions.getEmailsFromGroup("Program_Mgmt");

        if (recipients == null){
            return documentModelList;
        }


        // docTitles is a List<String>, so this call selects the title overload, not the log-entry
        // one.
        sendEmail(recipients, docTitles);

        return documentModelList;
    }

    /**
     * Pages through Audit.QueryWithPageProvider 100 entries at a time, newest first, and keys the
     * results by the email in each entry's extended info, then by document UUID. Entries without
     * an email are dropped. Because put replaces and the order is descending, a user who
     * downloaded the same document twice keeps the entry processed last, which is the oldest
     * download.
     */
    private Map<String, Map<String, LogEntry>> buildUserDownloadMap(String documentsUUID) throws OperationException {
        log.debug("building user download map who had downloaded " + documentsUUID);
        Map<String, Map<String, LogEntry>> userDownloadMap = new HashMap<>();

        Map<String, Object> params = new HashMap<>();
        params.put("providerName", "AUDIT_IN_DOCUMENTS");

        Properties namedQueryParams = new Properties();
        int currentPageIndex = 0;
        namedQueryParams.put("eventIds", "downloaded");
        namedQueryParams.put("targetDocumentsUUID", documentsUUID);
        namedQueryParams.put("eventCategory", "userDownload");
        params.put("pageSize", 100);
        params.put("currentPageIndex", currentPageIndex);

        params.put("namedQueryParams", namedQueryParams);
        params.put("sortBy", "eventDate");
        params.put("sortOrder", "desc");

        Paginable<LogEntry> entries;

        AutomationService service = Framework.getService(AutomationService.class);

        // Each page runs in a fresh OperationContext, separate from the injected one that
        // sendEmail fills. The loop ends when the index reaches getNumberOfPages; 250 matching
        // entries give 3 pages, queried with indices 0, 1 and 2.
        do {
            OperationContext ctx = new OperationContext(session);
            entries = (Paginable<LogEntry>) service.run(ctx, "Audit.QueryWithPageProvider", params);

            for (LogEntry entry : entries) {

                // The key is checked first, because getSerializableValue is called on the
                // looked-up value.
                if (entry.getExtendedInfos().get("email") != null) {
                    String email = entry.getExtendedInfos().get("email").getSerializableValue()
                            .toString();
                    userDownloadMap.putIfAbsent(email, new HashMap<>());
                    userDownloadMap.get(email).put(entry.getDocUUID(), entry);
                }
            }
            currentPageIndex++;
            // The map holds a boxed copy of the index, so the new value must be written back or
            // the same page would be fetched again.
            params.put("currentPageIndex", currentPageIndex);

        } while (entries != null && (currentPageIndex < entries.getNumberOfPages()));

        return userDownloadMap;

    }


    /**
     * Send an email to downloaders with downloaded file name
     */
    private void sendEmail(StringList emails, Collection<LogEntry> logEntries) {

        // Nothing is sent when there are no recipients or no entries, so callers can pass empty
        // groups freely.
        if (emails == null || emails.isEmpty()) {
            return;
        }

        // log entries are the records of the files downloaded
        if (logEntries == null || logEntries.isEmpty()) {
            return;
        }

        // build email list
        StringBuilder emailList = new StringBuilder();
        emails.forEach(item -> emailList.append(item).append(","));

        // build file name list
        StringBuilder titleList = new StringBuilder("<ul>");
        logEntries.forEach(logEntry -> {
            // The shown name is the last path segment, so a path ending in /Assets/banner.png
            // yields banner.png. A path without a slash yields the whole path, since lastIndexOf
            // returns -1.
            String title = logEntry.getDocPath().substring(logEntry.getDocPath().lastIndexOf("/") + 1);
            titleList.append("<li>").append(StringEscapeUtils.escapeHtml4(title)).append("</li>");
        });
        titleList.append("</ul>");
        // Stored in the shared operation context just before the mail runs, replacing the list
        // from the previous send.
        context.put("docList", titleList.toString());

        Map<String, Object> params = new HashMap<>();
        params.put("message", message);
        params.put("subject", subject);
        params.put("from", from);
        // "to" receives the StringList itself; the comma-joined emailList is used only in log
        // lines.
        params.put("to", emails);
        params.put("HTML", true);

        log.debug("sending email to " + emailList + " who downloaded " + titleList);

        // A failed send is logged and swallowed, so the remaining recipients still get their mails
        // and the operation returns normally.
        try {
            automationService.run(context, "Document.Mail", params);
        } catch (OperationException e) {
            log.error("Failed to send email to:" + emailList);
            log.error("error message:" + e.getMessage());
        }

    }



    /**
     * Send an email to the given recipients with the list of document titles
     */
    private void sendEmail(StringList emails, List<String> docs) {
        // Titles come straight from the input documents, not from audit paths, and are
        // HTML-escaped the same way as file names.
        if (emails == null || docs == null || emails.isEmpty() || docs.isEmpty()) {
            return;
        }

        // build email list
        StringBuilder emailList = new StringBuilder();
        emails.forEach(item -> emailList.append(item + ","));

        // build document title list
        StringBuilder titleList = new StringBuilder("<ul>");
        docs.forEach(doc -> titleList.append("<li>" + StringEscapeUtils.escapeHtml4(doc) + "</li>"));
        titleList.append("</ul>");
        context.put("docList", titleList.toString());

        Map<String, Object> params = new HashMap<>();
        params.put("message", message);
        params.put("subject", subject);
        params.put("from", from);
        params.put("to", emails);
        params.put("HTML", true);

        log.debug("sending email to " + emailList.toString() + " Mangers " + titleList);

        try {
            automationService.run(context, "Document.Mail", params);
        } catch (OperationException e) {
            log.error("Failed to send email to:" + emailList.toString());
            log.error("error message:" + e.getMessage());
        }

    }

}
