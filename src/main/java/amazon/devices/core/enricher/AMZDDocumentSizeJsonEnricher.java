/*
 * Adds a "documentSize" field to serialized documents, holding a formatted byte size. For a plain
 * document this is the length of the blob returned by AMZDUtils.getBlob, or 0 when there is none.
 * For a folder or collection it adds up the blob lengths of Asset descendants or members through
 * an Elasticsearch scroll, and gives -1 as soon as the total reaches 500 MiB. AMZDUtils.formatSize
 * turns the number, including -1, into the written string.
 */
package amazon.devices.core.enricher;

import amazon.devices.core.common.AMZDUtils;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.collections.api.CollectionManager;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.io.marshallers.json.enrichers.AbstractJsonEnricher;
import org.nuxeo.ecm.core.io.registry.reflect.Instantiations;
import org.nuxeo.ecm.core.io.registry.reflect.Setup;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.elasticsearch.api.EsScrollResult;
import org.nuxeo.elasticsearch.query.NxQueryBuilder;
import org.nuxeo.runtime.api.Framework;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class AMZDDocumentSizeJsonEnricher extends AbstractJsonEnricher<DocumentModel> {

    public static final String NAME = "documentSize";

    private static final Log log = LogFactory.getLog(AMZDDocumentSizeJsonEnricher.class);

    /**
     * Skips hidden documents, versions and trashed documents. The %s takes the container id, and
     * ancestorId matches all descendants, not only direct children.
     */
    private static final String FETCH_ALL_NON_FOLDERISH_CHILDREN_QUERY = "SELECT * FROM DOCUMENT WHERE "
                                                                         + "ecm:mixinType != 'HiddenInNavigation' AND ecm:isVersion = 0 AND "
                                                                         + "ecm:isTrashed = 0 AND ecm:mixinType = 'Asset' AND ecm:ancestorId = '%s'";

    /**
     * Uses the same filters but matches documents whose collection ids include the given id.
     */
    private static final String FETCH_ALL_COLLECTION_MEMBERS_QUERY = FETCH_ALL_NON_FOLDERISH_CHILDREN_QUERY.replace(
            "ecm:ancestorId", "collectionMember:collectionIds/*");

    /**
     * The number of documents fetched per scroll batch.
     */
    private static final int ES_BATCH_LIMIT = 20;

    private static final long ES_KEEP_ALIVE_MILLISECONDS = 60 * 60 * 1000L; // 1 hour

    // FIVE_HUNDRED_MEGABYTE in bytes
    private static final long FIVE_HUNDRED_MEGABYTE = 500 * (long) Math.pow(1024, 2);

    public AMZDDocumentSizeJsonEnricher() {
        super(NAME);
    }

    @Override
    public void write(JsonGenerator jg, DocumentModel doc) throws IOException {
        if (doc == null) {
            throw new IOException("invalid document");
        }
        jg.writeStringField(NAME, AMZDUtils.formatSize(getSize(doc)));
    }

    private long getSize(DocumentModel doc) {
        // Because of short-circuit evaluation, the collection lookup runs only for documents that
        // are not folders.
        if (doc.isFolder() || Framework.getService(CollectionManager.class).isCollection(doc)) {
            return getFolderSize(doc);
        }
        return getFileSize(doc);
    }

    private long getFolderSize(DocumentModel doc) {
        ElasticSearchService ess = Framework.getService(ElasticSearchService.class);
        // isFolder decides which query is used, so a collection that is also a folder is sized by
        // its descendants.
        NxQueryBuilder nxQueryBuilder = new NxQueryBuilder(doc.getCoreSession())
                .nxql(String.format(doc.isFolder() ? FETCH_ALL_NON_FOLDERISH_CHILDREN_QUERY
                        : FETCH_ALL_COLLECTION_MEMBERS_QUERY, doc.getId()))
                .limit(ES_BATCH_LIMIT);
        EsScrollResult scrollResult = ess.scroll(nxQueryBuilder, ES_KEEP_ALIVE_MILLISECONDS);
        long size = 0L;
        // Each round asks for the next batch of the same scroll; the loop ends when a batch comes
        // back empty.
        while (!scrollResult.getDocuments().isEmpty()) {
            DocumentModelList documents = scrollResult.getDocuments();
            for (DocumentModel document : documents) {
                Blob blob = AMZDUtils.getBlob(document);
                if (blob == null) {
                    continue;
                }
                size += blob.getLength();
                // For example, with 20 assets of 25 MiB each, the 20th blob brings the total to
                // exactly 500 MiB, and -1 is returned before any later batch is read.
                if (size >= FIVE_HUNDRED_MEGABYTE) {
                    // Clears the scroll before the early return so the server-side context is
                    // released.
                    ess.clearScroll(scrollResult);
                    return -1L;
                }
            }
            scrollResult = ess.scroll(scrollResult);
        }
        ess.clearScroll(scrollResult);
        return size;
    }

    /**
     * A missing blob is logged at warn level and counted as 0 bytes.
     */
    private long getFileSize(DocumentModel doc) {
        Blob blob = AMZDUtils.getBlob(doc);
        if (blob == null) {
            if (log.isWarnEnabled()) {
                log.warn(String.format("Document %s doesn't have a blob.", doc.getId()));
            }
            return 0L;
        }
        return blob.getLength();
    }
}
