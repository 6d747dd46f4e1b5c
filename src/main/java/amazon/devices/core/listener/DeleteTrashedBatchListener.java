/*
 * Permanently removes every trashed, non-version document of type Batch when a deleteTrashedBatch
 * event arrives after commit. The bundle is filtered through acceptEvent. Each accepted event
 * opens its own system session, runs the query, removes each match, and saves once.
 */
package amazon.devices.core.listener;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CloseableCoreSession;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.PostCommitFilteringEventListener;
import org.nuxeo.runtime.api.Framework;

public class DeleteTrashedBatchListener implements PostCommitFilteringEventListener {
    /**
     * acceptEvent checks names against this list with an exact, case-sensitive match, so only
     * deleteTrashedBatch events reach the private handler.
     */
    protected final List<String> handled = Arrays.asList("deleteTrashedBatch");
    private static final Log logger = LogFactory.getLog(DeleteTrashedBatchListener.class);
    private static final String TRASHED_BATCH_QUERY = "SELECT * FROM Document WHERE ecm:primaryType = 'Batch' AND ecm:isVersion = 0 AND ecm:isTrashed = 1";


    @Override
    public void handleEvent(EventBundle events) {
        for (Event event : events) {
            if (acceptEvent(event)) {
                handleEvent(event);
            }
        }
    }

    @Override
    public boolean acceptEvent(Event event) {
        return handled.contains(event.getName());
    }

    private void handleEvent(Event event) {
        // Open a system session to run background jobs
        try (CloseableCoreSession session = CoreInstance.openCoreSessionSystem(null)) {
            // The query and removals run inside Framework.doPrivileged. The try-with-resources
            // closes the session after the lambda returns, and this includes the early return on
            // no results.
            Framework.doPrivileged(() -> {
                logger.debug(String.format("Start handling event: %s", event.toString()));
                DocumentModelList batches = session.query(TRASHED_BATCH_QUERY);

                // If the query returns nothing, nothing is removed and the save is skipped.
                if (batches == null || batches.size() == 0) {
                    logger.debug("No batches are trashed");
                    return;
                }

                for (DocumentModel batch: batches) {
                    session.removeDocument(batch.getRef());
                }
                // One save follows all removals, so the whole batch of deletions is flushed
                // together rather than one document at a time.
                session.save();
            });
        }
    }
}
