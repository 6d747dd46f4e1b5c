/* Stand-in for the platform's paged document list (not the platform's code): one page, and the size of the whole result. */
package org.nuxeo.ecm.automation.jaxrs.io.documents;

import java.util.List;

import org.nuxeo.ecm.automation.core.util.Paginable;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

public class PaginableDocumentModelListImpl extends DocumentModelListImpl implements Paginable<DocumentModel> {

    private static final long serialVersionUID = 1L;

    private final long total;

    private final long pageSize;

    public PaginableDocumentModelListImpl(List<DocumentModel> page, long total, long pageSize) {
        super(page);
        this.total = total;
        this.pageSize = pageSize;
    }

    @Override
    public long totalSize() {
        return total;
    }

    @Override
    public long getNumberOfPages() {
        return pageSize <= 0 ? 1 : (total + pageSize - 1) / pageSize;
    }
}
