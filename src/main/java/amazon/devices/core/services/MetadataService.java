package amazon.devices.core.services;

import java.util.List;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * A service that takes care of updating the metadata outside of any lifecycle.
 **/
public interface MetadataService {

    /**
     * Given a document, this method will update all the fields
     * following the list composent
     *
     * @param doc
     */
    void updateMetadatas(DocumentModel doc);

    /**
     * Get list of not up to date documents
     *
     */
    List<DocumentModel> getNotUpToDateDocuments(CoreSession session);
}
