/*
 * Asks MetadataService for the documents whose metadata are out of date, updates each one and
 * saves it right after its update. Returns the number of documents found, which is also the number
 * processed when no update throws.
 */
package amazon.devices.core.operation;

import amazon.devices.core.services.MetadataService;

import java.util.List;

import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;

/**
 * Updates the metadatas of the documents that are not up to date and returns how many were updated.
 */
@Operation(id = UpdateDocumentsMetadata.ID, category = "Document",
           label = "Update Documents Metadata", description = "Describe here what your operation does.")
public class UpdateDocumentsMetadata {

    public static final String ID = "Document.UpdateDocumentsMetadata";

    @Context
    protected CoreSession session;

    @OperationMethod
    public int run() {
        MetadataService metadataService = Framework.getService(MetadataService.class);
        List<DocumentModel> docsToUpdate = metadataService.getNotUpToDateDocuments(session);
        for (DocumentModel doc : docsToUpdate) {
            metadataService.updateMetadatas(doc);
            // Each document is saved right after its update, so any updates finished before a
            // failure have already been passed to the session.
            session.saveDocument(doc);
        }
        return docsToUpdate.size();
    }

}
