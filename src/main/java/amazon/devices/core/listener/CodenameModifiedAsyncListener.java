/*
 * Collects the codename:device value of each Codename document in the bundle and schedules one
 * Elasticsearch scrolling reindex of the documents related to those devices. The matched documents
 * are non-version, non-trashed documents whose relations:product is any of the collected ids.
 * Every event in the bundle is considered, whatever its name; only the source document's type
 * decides. One worker covers the whole bundle instead of one per event.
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

public class CodenameModifiedAsyncListener implements PostCommitEventListener {

    /**
     * %s is filled with the ids joined by "\",\"", so together with the surrounding quotes the IN
     * list reads "id1","id2".
     */
    private static final String QUERY_ALL_DOCS_WITH_RELATED_PRODUCT =
            "SELECT * FROM Document WHERE ecm:isVersion = 0 AND (relations:product IN (\"%s\"))" +
                    "AND ecm:isTrashed = 0";

    @Override
    public void handleEvent(EventBundle events) {
        // Events without a DocumentEventContext and documents of other types drop out, leaving one
        // device id per Codename event.
        List<String> productIds = StreamSupport.stream(events.spliterator(), false)
                .map(Event::getContext)
                .filter(DocumentEventContext.class::isInstance)
                .map(DocumentEventContext.class::cast)
                .map(DocumentEventContext::getSourceDocument)
                .filter(doc -> "Codename".equals(doc.getType()))
                .map(doc -> (String) doc.getPropertyValue("codename:device"))
                .collect(Collectors.toList());
        if (productIds.isEmpty()) {
            return;
        }

        // The repository comes from the first event in the bundle and is used for all of the
        // collected ids.
        String repo = events.iterator().next().getContext().getRepositoryName();

        if (!productIds.isEmpty()) {
            scheduleBulkIndexing(productIds, QUERY_ALL_DOCS_WITH_RELATED_PRODUCT, repo);
        }

    }

    /**
     * For example, ids [p1, p2] are joined into p1","p2, which gives relations:product IN
     * ("p1","p2"). The true flag schedules the worker to run after the current transaction
     * commits.
     */
    private void scheduleBulkIndexing(List<String> ids, String formattedQuery, String repo) {
        String joinedIds = String.join("\",\"", ids);
        String query = String.format(formattedQuery, joinedIds);
        WorkManager manager = Framework.getService(WorkManager.class);
        ScrollingIndexingWorker work = new ScrollingIndexingWorker(repo, query);
        manager.schedule(work, true);
    }

}
