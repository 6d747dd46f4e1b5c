/*
 * Mails the users who downloaded expired documents, then sends the Program_Mgmt group a list of
 * the affected titles. Download entries come from paging the audit log for "downloaded" events in
 * category userDownload, grouped by the downloader's email and then by document UUID. Unlike the
 * archiving operation, the single-document method also sets the context input and mails the group.
 * The audit queries and every Document.Mail call use the same injected ctx, and each sendEmail
 * call overwrites its "docList" value.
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

@Operation(id = EmailUserDownloadedExpiredContent.ID, category = "Document", label = "AMZD Email User that had Downloaded Expired Content", description = "Email User that had Downloaded Expired Content")
public class EmailUserDownloadedExpiredContent {

    public static final String ID = "AMZD.EmailUserDownloadedExpiredContent";

    protected static final Log log = LogFactory.getLog(EmailUserDownloadedExpiredContent.class);

    @Context
    protected CoreSession session;

    @Context
    protected OperationContext ctx;

    @Param(name = "from")
    protected String from;

    @Param(name = "message", widget = "MailTemplate")
    protected String message;

    @Param(name = "subject")
    protected String subject;

    @Context
    protected AutomationService service;

    @OperationMethod
    public DocumentModel run(DocumentModel doc) throws OperationException {
        Map<String, Map<String, LogEntry>> userDownloadMap = buildUserDownloadMap(doc.getId());
        // The input is set before any mail runs, so Document.Mail acts on this document.
        ctx.setInput(doc);
        StringList emailList = new StringList(userDownloadMap.keySet());
        if (emailList.size() > 0) {
            // One mail per downloader, listing that user's entries.
            userDownloadMap.forEach((email, record) -> sendEmail(new StringList(List.of(email)), record.values()));
        } else {
            // The log message includes the document's toString form, not only its id.
            log.warn("No download record for doc" + doc);
        }

        // A one-item title list lets the group mail reuse the same overload as the list method.
        final List<String> docTitles = new ArrayList<>();
        docTitles.add(doc.getTitle());

        PlatformFunctions platformFunctions = new PlatformFunctions();

        StringList recipients = platformFunctions.getEmailsFromGroup("Program_Mgmt");

        // A null recipient list skips the group mail; an empty one is stopped by the guard in
        // sendEmail.
        if (recipients == null) {

            return doc;
        }


        sendEmail(recipients, docTitles);

        return doc;
    }

    /**
     * Same paging and grouping as in the archiving operation, 100 entries per page in descending
     * date order, but each query runs in the injected ctx that is also used for mailing. Entries
     * without an email are dropped. A repeat download of the same document by the same user
     * replaces the earlier-processed entry, so the oldest one remains.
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

        do {
            entries = (Paginable<LogEntry>) service.run(ctx, "Audit.QueryWithPageProvider", params);

            for (LogEntry entry : entries) {

                if (entry.getExtendedInfos().get("email") != null) {
                    String email = entry.getExtendedInfos().get("email").getSerializableValue()
                            .toString();
                    // containsKey and put build the same two-level map that putIfAbsent would.
                    if (userDownloadMap.containsKey(email)) {
                        userDownloadMap.get(email).put(entry.getDocUUID(), entry);
                    } else {
                        Map<String, LogEntry> logEntriesMap = new HashMap<>();
                        logEntriesMap.put(entry.getDocUUID(), entry);
                        userDownloadMap.put(email, logEntriesMap);
                    }
                }
            }
            currentPageIndex++;
            // The new index has to be written back into params because the map holds its own boxed
            // copy.
            params.put("currentPageIndex", currentPageIndex);

        } while (entries != null && (currentPageIndex < entries.getNumberOfPages()));

        return userDownloadMap;

    }

    @OperationMethod
    public DocumentModelList run(DocumentModelList docs) throws OperationException {
        // Returning early on an empty list keeps get(0) below from failing.
        if (docs.isEmpty()) {
            return docs;
        }
        StringBuilder documentsUUID = new StringBuilder();

        final List<String> docTitles = new ArrayList<>();

        docs.forEach(
                doc -> {
                    // Ids end up joined with a trailing comma, such as "a1,b2,".
                    documentsUUID.append(doc.getId() + ",");
                    docTitles.add(doc.getTitle());
                });

        Map<String, Map<String, LogEntry>> userDownloadMap = buildUserDownloadMap(documentsUUID.toString());

        // Only the first document becomes the context input, for every mail sent in this run.
        ctx.setInput(docs.get(0));
        userDownloadMap.forEach((email, record) -> {
            StringList emailList = new StringList();
            emailList.add(email);
            sendEmail(emailList, record.values());
        });


        PlatformFunctions platformFunctions = new PlatformFunctions();

        StringList recipients = platformFunctions.getEmailsFromGroup("Program_Mgmt");

        if (recipients == null) {
            return docs;
        }
        // docTitles holds every input title, including documents that nobody downloaded.
        sendEmail(recipients, docTitles);

        return docs;
    }

    private void sendEmail(StringList emails, List<String> docs) {
        // Empty or null recipients or titles send nothing.
        if (emails == null || docs == null || emails.size() <= 0 || docs.size() <= 0) {
            return;
        }

        // build email list
        StringBuilder emailList = new StringBuilder();
        emails.forEach(item -> emailList.append(item + ","));

        // build document title list
        StringBuilder titleList = new StringBuilder("<ul>");
        docs.forEach(doc -> titleList.append("<li>" + StringEscapeUtils.escapeHtml4(doc) + "</li>"));
        titleList.append("</ul>");
        // Overwrites any docList left in ctx by an earlier send.
        ctx.put("docList", titleList.toString());

        Map<String, Object> params = new HashMap<>();
        params.put("message", message);
        params.put("subject", subject);
        params.put("from", from);
        params.put("to", emails);
        params.put("HTML", true);

        log.debug("sending email to " + emailList.toString() + " Mangers " + titleList);

        try {
            // A failed send is logged and does not stop the remaining mails.
            service.run(ctx, "Document.Mail", params);
        } catch (OperationException e) {
            log.error("Failed to send email to:" + emailList.toString());
            log.error("error message:" + e.getMessage());
        }

    }

    private void sendEmail(StringList emails, Collection<LogEntry> logEntries) {

        // Called once per downloader with that user's entries, one for each distinct document.
        if (emails == null || logEntries == null || emails.size() <= 0 || logEntries.size() <= 0) {
            return;
        }

        // build email list
        StringBuilder emailList = new StringBuilder();
        emails.forEach(item -> emailList.append(item + ","));

        // build file name list
        StringBuilder titleList = new StringBuilder("<ul>");
        logEntries.forEach(logEntry -> {
            // The name is the text after the last slash of the document path, so a path ending in
            // /Assets/banner.png yields banner.png.
            String title = logEntry.getDocPath().substring(logEntry.getDocPath().lastIndexOf("/") + 1);
            titleList.append("<li>" + StringEscapeUtils.escapeHtml4(title) + "</li>");
        });
        titleList.append("</ul>");
        ctx.put("docList", titleList.toString());

        Map<String, Object> params = new HashMap<>();
        params.put("message", message);
        params.put("subject", subject);
        params.put("from", from);
        params.put("to", emails);
        params.put("HTML", true);

        log.debug("sending email to " + emailList.toString() + " who downloaded " + titleList);

        try {
            // Failures are only logged, so the operation still returns its input.
            service.run(ctx, "Document.Mail", params);
        } catch (OperationException e) {
            log.error("Failed to send email to:" + emailList.toString());
            log.error("error message:" + e.getMessage());
        }
    }

}
