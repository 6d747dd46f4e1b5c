/*
 * After commit, handles each modified document whose type is in PROJECT_TYPES and that has
 * children. It walks the children, descending into SubFolder children at any depth, and copies the
 * project's approval properties onto each asset child through AMZDUtils.syncSharedPropertyByXPath.
 * It then schedules a reindex of every collected child by uuid. Each qualifying project in the
 * bundle gets its own indexing job.
 */
package amazon.devices.core.listener;

import static org.nuxeo.ecm.core.api.event.DocumentEventTypes.DOCUMENT_MODIFIED;

import amazon.devices.core.common.AMZDUtils;
import amazon.devices.core.common.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.elasticsearch.work.ScrollingIndexingWorker;
import org.nuxeo.runtime.api.Framework;

public class ProjectModifiedAsyncListener implements PostCommitEventListener {
    /**
     * The %s is replaced by the ids joined as a","b, which gives a quoted uuid IN list.
     */
    private static final String QUERY_ALL_DOCS_WITH_RELATED_PROJECT = "SELECT * FROM Document WHERE ecm:isVersion = 0 AND " +
            "ecm:uuid IN (\"%s\")" +
            "AND ecm:isTrashed = 0";

    /**
     * These are the XPaths copied from the project to its assets: a need flag paired with its
     * approvers for each approval kind.
     */
    private static final List<String> approvalPropertyXPaths = Arrays.asList(
            "approval:need_accessibility",
            "approval:accessibility_approvers",
            "approval:need_copy",
            "approval:copy_approvers",
            "approval:need_legal",
            "approval:legal_approvers",
            "approval:need_requester",
            "approval:requester_approvers",
            "approval:need_retailer",
            "approval:retailer_approvers",
            "approval:need_tm",
            "approval:tm_approvers",
            "approval:need_utterance",
            "approval:utterance_approvers"
    );

    @Override
    public void handleEvent(EventBundle eventBundle) {
        for (Event event : eventBundle) {
            // Each check below skips only its own event; the rest of the bundle is still handled.
            if (!event.getName().equals(DOCUMENT_MODIFIED)) {
                continue;
            }
            EventContext eventContext = event.getContext();

            if (!(eventContext instanceof DocumentEventContext)) {
                continue;
            }

            DocumentModel doc = ((DocumentEventContext) eventContext).getSourceDocument();
            if (doc == null) {
                continue;
            }

            if (!Constant.DOCTYPE.PROJECT_TYPES.contains(doc.getType())) {
                continue;
            }

            CoreSession session = eventContext.getCoreSession();
            // Projects without children are skipped before the recursive walk.
            if (!session.hasChildren(doc.getRef())) {
                continue;
            }

            // Each entry holds the id and type of one descendant and is filled by
            // setChildrenEntries.
            List<Map<String, String>> children = new ArrayList<>();
            setChildrenEntries(eventContext.getCoreSession(), children, doc);
            // With no entries there is nothing to sync or index for this project.
            if (children.isEmpty()) {
                continue;
            }
            // Only entries whose type is in ASSET_TYPES are reloaded by id and synced. SubFolders
            // and other non-assets are skipped here but still indexed below.
            children.stream().filter(child -> Constant.DOCTYPE.ASSET_TYPES.contains(child.get("type"))).map(asset -> asset.get("id"))
                    .forEach(id -> AMZDUtils.syncSharedPropertyByXPath(session, session.getDocument(new IdRef(id)), doc, approvalPropertyXPaths));

            // Every collected descendant is reindexed, whether it is an asset or not, against the
            // first event's repository.
            scheduleBulkIndexing(
                    children.stream().map(child -> child.get("id")).collect(Collectors.toList()),
                    QUERY_ALL_DOCS_WITH_RELATED_PROJECT,
                    eventBundle.iterator().next().getContext()
                            .getRepositoryName()
            );
        }
    }

    /**
     * Depth-first and pre-order: each child is added before its own descendants, so a SubFolder
     * entry is followed by everything beneath it, in getChildren order.
     */
    private void setChildrenEntries(CoreSession session, List<Map<String, String>> children, DocumentModel parent) {
        session.getChildren(parent.getRef()).forEach(child -> {
            // The double-brace initializer creates an anonymous HashMap subclass for each child.
            children.add(new HashMap<String, String>(1) {{
                put("id", child.getId());
                put("type", child.getType());
            }});
            // The type is matched case-insensitively, and only SubFolders are descended into.
            if ("SubFolder".equalsIgnoreCase(child.getType())) {
                setChildrenEntries(session, children, child);
            }
        });
    }

    /**
     * Builds the same quoted IN list as the product listener and schedules the worker to run after
     * commit.
     */
    private void scheduleBulkIndexing(List<String> ids, String formattedQuery, String repo) {
        WorkManager manager = Framework.getService(WorkManager.class);
        ScrollingIndexingWorker work = new ScrollingIndexingWorker(repo, String.format(
                formattedQuery,
                String.join("\",\"", ids)));
        manager.schedule(work, true);
    }
}
