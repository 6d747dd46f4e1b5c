/*
 * After commit, collects the ids of every Product source document in the bundle. It then schedules
 * a single Elasticsearch reindex of all non-trashed, non-version documents whose relations:product
 * matches any of those ids. The ids are spliced into a quoted IN list, and the query runs in a
 * ScrollingIndexingWorker against the repository of the bundle's first event.
 */
package amazon.devices.core.listener;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.elasticsearch.work.ScrollingIndexingWorker;
import org.nuxeo.runtime.api.Framework;

public class ProductModifiedAsyncListener implements PostCommitEventListener {
    private static final String QUERY_ALL_DOCS_WITH_RELATED_PRODUCT = "SELECT * FROM Document WHERE ecm:isVersion = 0 AND (relations:product IN (\"%s\"))" +
            "AND ecm:isTrashed = 0";

    public void handleEvent(EventBundle eventBundle) {
        List<String> productIds = StreamSupport.stream(eventBundle.spliterator(), false).map(Event::getContext)
                .filter(DocumentEventContext.class::isInstance).map(DocumentEventContext.class::cast)
                .map(DocumentEventContext::getSourceDocument).filter(doc -> "Product".equals(doc.getType()))
                .map(doc -> doc.getId()).collect(Collectors.toList());
        // A bundle with no Product documents schedules no work.
        if(productIds.isEmpty()){
            return;
        }

            // The repository comes from the first event only, and all collected ids are indexed
            // against it.
            String repo = eventBundle.iterator().next().getContext()
                    .getRepositoryName();

            // bulk index all docs reference the product
            if (!productIds.isEmpty()) {
                scheduleBulkIndexing(productIds, QUERY_ALL_DOCS_WITH_RELATED_PRODUCT, repo);
            }

    }

    private void scheduleBulkIndexing(List<String> ids, String formattedQuery, String repo) {
        // For example, ids a and b join to a","b, and the format call turns that into IN
        // ("a","b").
        String joinedIds = String.join("\",\"", ids);
        String query = String.format(formattedQuery, joinedIds);
        WorkManager manager = Framework.getService(WorkManager.class);
        ScrollingIndexingWorker work = new ScrollingIndexingWorker(repo, query);
        // Passing true schedules the worker to run after the current transaction commits.
        manager.schedule(work, true);
    }
}
