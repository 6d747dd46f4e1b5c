/* Stand-in for the platform's search service (not the platform's code): scrolls over NXQL pages, and an in-memory index written by the registered document writer. */
package org.nuxeo.elasticsearch.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.elasticsearch.io.JsonESDocumentWriter;
import org.nuxeo.elasticsearch.query.NxQueryBuilder;

public class ElasticSearchService {

    private JsonESDocumentWriter writer = new JsonESDocumentWriter();

    /** Indexed JSON by document id. */
    private final Map<String, String> index = new HashMap<>();

    public void setWriter(JsonESDocumentWriter writer) {
        this.writer = writer;
    }

    public Map<String, String> getIndex() {
        return index;
    }

    public void indexDocument(DocumentModel doc) {
        StringWriter out = new StringWriter();
        try (JsonGenerator jg = new JsonFactory().createGenerator(out)) {
            writer.writeESDocument(jg, doc, null, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        index.put(doc.getId(), out.toString());
    }

    /**
     * keepAliveMillis is ignored, and the query runs against the repository rather than an index,
     * unlike the platform's Elasticsearch scroll, which expires after the keep-alive.
     */
    public EsScrollResult scroll(NxQueryBuilder query, long keepAliveMillis) {
        return page(query, 0);
    }

    public EsScrollResult scroll(EsScrollResult previous) {
        return page(previous.query, previous.offset + previous.getDocuments().size());
    }

    /**
     * Empty body; the platform's clearScroll releases the scroll context on the cluster.
     */
    public void clearScroll(EsScrollResult result) {
    }

    private static EsScrollResult page(NxQueryBuilder query, int offset) {
        List<DocumentModel> all = query.getSession().query(query.getNxql());
        int end = query.getLimit() > 0 ? Math.min(offset + query.getLimit(), all.size()) : all.size();
        return new EsScrollResult(query, offset, new DocumentModelListImpl(all.subList(Math.min(offset, end), end)));
    }
}
