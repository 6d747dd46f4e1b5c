/*
 * Returns the documents contained in any of the input collections by running the
 * default_contents_in_collections page provider through Repository.PageProvider. It packs the
 * collection ids into a single quoted, parenthesised list passed as the one positional query
 * parameter, forwards the paging and sort parameters unchanged, and runs a one-step operation
 * chain built at call time.
 */
package amazon.devices.core.operation;

import java.util.ArrayList;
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
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.automation.jaxrs.io.documents.PaginableDocumentModelListImpl;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * Get Documents in given list of collections
 */
@Operation(id = GetDocumentsInCollections.ID, category = "Document", label = "AMZD.GetDocumentsInCollections, Get Documents in Collections", description = "Get documents in a collections")

public class GetDocumentsInCollections {
    public static final String ID = "AMZD.GetDocumentsInCollections";

    protected static final Log logger = LogFactory.getLog(GetDocumentsInCollections.class);

    @Context
    protected OperationContext ctx;

    @Context
    protected AutomationService service;

    @Param(name = "currentPageIndex", alias = "page", required = false)
    protected Integer currentPageIndex;

    @Param(name = "pageSize", required = false)
    protected Integer pageSize;

    @Param(name = "sortBy", required = false, description = "Sort by properties (separated by comma)")
    protected StringList sortBy;

    @Param(name = "sortOrder", required = false, description = "Sort order, ASC or DESC", widget = "Option", values = {
            "ASC", "DESC" })
    protected StringList sortOrder;

    @OperationMethod
    public PaginableDocumentModelListImpl run(DocumentModelList collections) throws OperationException {
        logger.warn("Calling AMZD.GetDocumentsInCollections");
        // The chain is assembled in code with a single Repository.PageProvider step, so the call
        // goes through the automation service with the current context.
        OperationChain chain = new OperationChain("operation");
        Map<String, Object> vars = new HashMap<>();
        List<String> collectionIDs = new ArrayList<String>();
        collections.forEach(item -> collectionIDs.add(item.getId()));
        // Example: collections with ids a and b give ('a','b'); an empty input list gives ('').
        // The provider's query must accept this text as an IN list.
        String searchTerm = "('" + String.join("','", collectionIDs) + "')";
        logger.warn("searchTerm=" + searchTerm);
        StringList sl = new StringList();
        // The whole list goes in as one parameter, so the provider receives it as a single value
        // rather than one value per id.
        sl.add(searchTerm);
        vars.put("queryParams", sl);
        vars.put("providerName", "default_contents_in_collections");
        vars.put("currentPageIndex", currentPageIndex);
        vars.put("pageSize", pageSize);
        logger.warn("sortBy=" + sortBy);
        vars.put("sortBy", sortBy);
        logger.warn("sortOrder=" + sortOrder);
        vars.put("sortOrder", sortOrder);
        OperationParameters oparams = new OperationParameters("Repository.PageProvider", vars);
        chain.add(oparams);
        // The cast requires Repository.PageProvider to return a PaginableDocumentModelListImpl,
        // which keeps paging information such as page count for the caller.
        return (PaginableDocumentModelListImpl) service.run(ctx, chain);
    }
}
