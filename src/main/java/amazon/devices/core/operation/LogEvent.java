/*
 * Nuxeo Automation operation that writes one audit entry for each input document and returns its
 * input unchanged. The single-document form builds one entry and submits it alone; the list form
 * builds all entries first and submits them in one batch. newEntry fills the standard audit fields
 * from the document and the acting principal. It then adds extended info: the principal's email,
 * two asset fields for download events, and the caller's properties. When recursive is set, it
 * also runs the list form on folder children or collection members, whose entries are submitted in
 * their own batches before the parent's entry is returned.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationChain;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.OperationParameters;
import org.nuxeo.ecm.automation.core.Constants;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.automation.jaxrs.io.documents.PaginableDocumentModelListImpl;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.platform.audit.api.AuditLogger;
import org.nuxeo.ecm.platform.audit.api.ExtendedInfo;
import org.nuxeo.ecm.platform.audit.api.LogEntry;

@Operation(id = LogEvent.ID, category = Constants.CAT_SERVICES, label = "AMZD Log Event In Audit", description = "Log events into audit for each of the input document. The operation accept as input one ore more documents that are returned back as the output.", aliases={"AMZD.logEvent"})
public class LogEvent {

    public static final String ID = "AMZD.logEvent";

    protected static final Log log = LogFactory.getLog(LogEvent.class);

    // Injected by the automation framework; it creates entries and extended-info values and also
    // persists the entries.
    @Context
    protected AuditLogger logger;

    @Context
    protected CoreSession session;
    
    @Context
    protected AutomationService service;

    @Context
    protected OperationContext ctx;

    // Required; it becomes the audit event id, and the value "downloaded" together with category
    // "userDownload" turns on the asset fields in newEntry.
    @Param(name = "event", widget="AuditEvent")
    protected String event;

    @Param(name = "category", required=false, values="Automation")
    protected String category="Automation";

    @Param(name = "comment", required=false, widget="TextArea")
    protected String comment = "";

    // Each key/value pair becomes an extended-info entry holding the value's toString.
    @Param(name = "properties", required=false)
    protected Properties properties = new Properties();
    
    // When true, newEntry also audits the contents of folderish documents and collections, level
    // by level.
    @Param(name = "recursive", required=false)
    protected boolean recursive=false;

    @OperationMethod
    public DocumentModel run(DocumentModel doc) throws OperationException {
        NuxeoPrincipal principal = ctx
                .getPrincipal();
        LogEntry entry = newEntry(doc, principal, new Date());
        // The single entry is wrapped in a one-element list because addLogEntries takes a list.
        logger.addLogEntries(Collections.singletonList(entry));
        return doc;
    }

    @OperationMethod
    public DocumentModelList run(DocumentModelList docs) throws OperationException {
        List<LogEntry> entries = new ArrayList<LogEntry>();
        // One date is taken for the whole batch and handed to every newEntry call.
        Date date = new Date();
        NuxeoPrincipal principal = ctx
                .getPrincipal();
        for (DocumentModel doc : docs) {
            entries.add(newEntry(doc, principal, date));
        }
        // Entries are submitted only after the loop, so an exception from newEntry leaves none of
        // this batch recorded.
        logger.addLogEntries(entries);
        return docs;
    }

    protected LogEntry newEntry(DocumentModel doc, NuxeoPrincipal principal, Date date) throws OperationException {

        LogEntry entry = logger.newLogEntry();

        entry.setEventId(event);
        entry.setEventDate(new Date());
        entry.setCategory(category);
        entry.setDocUUID(doc.getId());
        entry.setDocPath(doc.getPathAsString());
        entry.setComment(comment);
        // The acting user's name is used, not any other identity the principal may carry.
        entry.setPrincipalName(principal.getActingUser());
        entry.setDocType(doc.getType());
        entry.setRepositoryId(doc.getRepositoryName());
        entry.setDocLifeCycle(doc.getCurrentLifeCycleState());

        // Populate the extended information with the acting user's email
        Map<String,ExtendedInfo> extendedInfoMap= new HashMap<String,ExtendedInfo>();
        // Added for every entry; the value comes straight from the principal.
        extendedInfoMap.put("email", logger.newExtendedInfo(principal.getEmail()));

        //Add logs for amazon asset for tracking purpose
        if(entry.getEventId().equals("downloaded")&& entry.getCategory().equals("userDownload") && doc.hasSchema("amazon") && doc.hasFacet("Asset")){
            // Asset fields are recorded only for download events in the download category, on
            // documents with the amazon schema and the Asset facet.
            extendedInfoMap.put("retailAssetTypes", logger.newExtendedInfo(doc.getPropertyValue("amz:retailAssetTypes")));
            extendedInfoMap.put("marketingNames",logger.newExtendedInfo(AMZDUtils.getMarketNames(doc)));
        }

        // Caller properties are put last, so a property named "email" or "marketingNames" replaces
        // the value set above.
        properties.entrySet().forEach(item -> {
            extendedInfoMap.put(item.getKey().toString(), logger.newExtendedInfo(item.getValue().toString()));
        });

        entry.setExtendedInfos(extendedInfoMap);

        // Nested calls keep the same event, category, comment and properties, and recursive stays
        // true, so sub-folders are walked in turn.
        if(recursive){
            if(doc.hasFacet("Folderish")){
                log.warn("recursively log file under folder "+doc.getId()+doc.getTitle());
                // Only direct children are fetched; each one passes through newEntry again, which
                // descends further for folderish children.
                run(session.getChildren(doc.getRef()));
            }else if(doc.hasFacet("Collection")){
                log.warn("recursively log file under collection "+doc.getId()+doc.getTitle());
                OperationChain chain = new OperationChain("operation");
                Map<String,Object> vars= new HashMap<String,Object>();
                vars.put("searchTerm", doc.getId());
                vars.put("providerName", "default_content_collection");
                vars.put("currentPageIndex", 0);
                // Members are read 100 per page starting at page 0.
                vars.put("pageSize", 100);
                OperationParameters oparams= new OperationParameters("Repository.PageProvider", vars);
                chain.add(oparams);
                // The first page also reports the page count used by the loop below.
                PaginableDocumentModelListImpl docList= (PaginableDocumentModelListImpl)service.run(ctx, chain);
                // Page 0 is already loaded, so the loop starts at 1; for example, 250 members give
                // 3 pages and the loop fetches pages 1 and 2 into the same list.
                for(int i=1;i<docList.getNumberOfPages();i++){
                    vars.put("currentPageIndex", i);
                    OperationChain chainSub = new OperationChain("operation");
                    OperationParameters oparamsTemp= new OperationParameters("Repository.PageProvider", vars);
                    chainSub.add(oparamsTemp);
                    PaginableDocumentModelListImpl docListTemp= (PaginableDocumentModelListImpl)service.run(ctx, chainSub);
                    docList.addAll(docListTemp);
                }
                log.warn("Total docs under "+doc.getId()+"_"+doc.getTitle()+"="+docList.totalSize());
                // Audits every collected member through the list form, which submits them as one
                // batch.
                this.run(docList);
            }            
        } 

        return entry;
    }

}
