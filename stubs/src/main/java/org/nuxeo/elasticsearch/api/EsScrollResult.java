/* Stand-in for the platform's scroll page (not the platform's code). */
package org.nuxeo.elasticsearch.api;

import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.elasticsearch.query.NxQueryBuilder;

public class EsScrollResult {

    /**
     * Holds the query and offset in place of the platform's scroll id.
     */
    final NxQueryBuilder query;

    final int offset;

    private final DocumentModelList documents;

    EsScrollResult(NxQueryBuilder query, int offset, DocumentModelList documents) {
        this.query = query;
        this.offset = offset;
        this.documents = documents;
    }

    public DocumentModelList getDocuments() {
        return documents;
    }
}
