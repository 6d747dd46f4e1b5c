/* Stand-in for the platform's Repository.PageProvider operation (not the platform's code): one page of a page provider's documents. */
package org.nuxeo.ecm.automation.core.operations.services;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.automation.jaxrs.io.documents.PaginableDocumentModelListImpl;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.query.sql.SQLQueryParser;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;
import org.nuxeo.ecm.platform.query.api.PageProviderService;
import org.w3c.dom.Element;

@Operation(id = DocumentPageProviderOperation.ID)
public class DocumentPageProviderOperation {

    public static final String ID = "Repository.PageProvider";

    @Context
    protected CoreSession session;

    @Context
    protected PageProviderService pageProviderService;

    @Param(name = "providerName")
    protected String providerName;

    @Param(name = "queryParams", required = false)
    protected StringList queryParams;

    @Param(name = "searchTerm", required = false)
    protected String searchTerm;

    @Param(name = "currentPageIndex", required = false)
    protected Integer currentPageIndex;

    @Param(name = "pageSize", required = false)
    protected Integer pageSize;

    @Param(name = "sortBy", required = false)
    protected StringList sortBy;

    @Param(name = "sortOrder", required = false)
    protected StringList sortOrder;

    @OperationMethod
    public PaginableDocumentModelListImpl run() {
        Element definition = pageProviderService.getDefinition(providerName);
        List<Object> params = new ArrayList<>();
        if (queryParams != null) {
            params.addAll(queryParams);
        } else if (searchTerm != null) {
            params.add(searchTerm);
        }
        SQLQuery query = SQLQueryParser.parse(PageProviderService.text(definition, "pattern"), params.toArray());
        if (sortBy != null && !sortBy.isEmpty()) {
            boolean desc = sortOrder != null && !sortOrder.isEmpty() && "DESC".equalsIgnoreCase(sortOrder.get(0));
            // Only the first sortBy entry and the first sortOrder entry are used here, while the
            // platform's operation sorts on every sortBy entry, each paired with the sortOrder at
            // the same position.
            query = new SQLQuery(query.select, query.from, query.where, null, null,
                    sortBy.get(0) + (desc ? " DESC" : ""), 0, 0);
        }
        List<DocumentModel> all = session.query(query);
        int size = PageProviderService.pageSize(definition, pageSize);
        return new PaginableDocumentModelListImpl(PageProviderService.page(all, size, currentPageIndex), all.size(), size);
    }
}
