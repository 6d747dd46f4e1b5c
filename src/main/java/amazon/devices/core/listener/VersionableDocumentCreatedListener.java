/*
 * Saves a minor version of a versionable document after its creation or copy has been committed.
 * handleEvent keeps only those two event types with a document context and source document, then
 * applies a separate rule to each. Created documents are versioned only when they have no file
 * schema or an empty file:content, while copies are versioned whenever they carry the Versionable
 * facet. createVersion marks the document for a minor version and saves it through the event's
 * session.
 */
package amazon.devices.core.listener;

import static org.nuxeo.ecm.core.api.event.DocumentEventTypes.DOCUMENT_CREATED;
import static org.nuxeo.ecm.core.api.event.DocumentEventTypes.DOCUMENT_CREATED_BY_COPY;

import org.nuxeo.ecm.automation.core.util.DocumentHelper;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.VersioningOption;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.core.versioning.VersioningService;

/**
 * This listener listens for documentCreated and documentCreatedByCopy events on a versionable document and adds a
 * minor version to it by default
 */
public class VersionableDocumentCreatedListener implements PostCommitEventListener {

    @Override
    public void handleEvent(EventBundle events) {
        for (Event event : events) {
            if (!event.getName().equals(DOCUMENT_CREATED) && !event.getName().equals(DOCUMENT_CREATED_BY_COPY)) {
                continue;
            }
            EventContext ctx = event.getContext();
            if (!(ctx instanceof DocumentEventContext)) {
                continue;
            }
            DocumentModel doc = ((DocumentEventContext) ctx).getSourceDocument();
            if (doc == null) {
                continue;
            }

            if (event.getName().equals(DOCUMENT_CREATED)) {
                // For example, a created document with a file schema and attached content is
                // skipped, while one without the file schema is versioned.
                if (doc.hasFacet("Versionable") && (!doc.hasSchema("file") || doc.getPropertyValue("file:content") == null)) {
                    createVersion((DocumentEventContext) ctx, doc);
                }
            }

            if (event.getName().equals(DOCUMENT_CREATED_BY_COPY)) {
                // A copy is versioned even when it carries file content, unlike a plain creation.
                if (doc.hasFacet("Versionable")) {
                    createVersion((DocumentEventContext) ctx, doc);
                }
            }
        }
    }

    private void createVersion(DocumentEventContext ctx, DocumentModel doc) {
        // The versioning option in context data applies to the save that follows, which is what
        // records the minor version.
        doc.putContextData(VersioningService.VERSIONING_OPTION, VersioningOption.MINOR);
        DocumentHelper.saveDocument(ctx.getCoreSession(), doc);
    }
}
