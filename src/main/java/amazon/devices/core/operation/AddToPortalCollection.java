/*
 * Adds the input, either one document or a list, to a collection that is found indirectly. The
 * document whose id is targetPortalCollection stores, in the property collectionType:collection,
 * the id of the real collection. Both run methods repeat the same chain: fetch the portal
 * document, read that id, fetch the collection, then pass the input to the CollectionManager
 * service under the caller's session.
 */
package amazon.devices.core.operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.collections.api.CollectionManager;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.runtime.api.Framework;

@Operation(id = AddToPortalCollection.ID, category = "Document", label = "AMZD.AddToPortalCollection", description = "Add document to portal collection")
public class AddToPortalCollection {

    public static final String ID = "AMZD.AddToPortalCollection";
    protected static final Log log = LogFactory.getLog(AddToPortalCollection.class);

    @Context
    protected CoreSession session;

    @Param(name = "targetPortalCollection")
    protected String targetPortalCollection;

    @Param(name = "collectionType")
    protected String collectionType;


    @OperationMethod
    public void run(DocumentModel documentModel) {
        CollectionManager collectionManager = Framework.getService(CollectionManager.class);

        // targetPortalCollection must be a document id, not a path, because it is wrapped in an
        // IdRef.
        DocumentModel launchCollection = session.getDocument(new IdRef(targetPortalCollection));

        // collectionType is used as a schema prefix, so collectionType "launch" reads property
        // "launch:collection". The stored value is cast to String and used as the id of the target
        // collection.
        String collectionId = (String) launchCollection.getPropertyValue(collectionType + ":collection");

        DocumentModel collection = session.getDocument(new IdRef(collectionId));

        collectionManager.addToCollection(collection, documentModel, session);
    }

    @OperationMethod
    public void run(DocumentModelList documentModels) {
        CollectionManager collectionManager = Framework.getService(CollectionManager.class);

        DocumentModel launchCollection = session.getDocument(new IdRef(targetPortalCollection));

        String collectionId = (String) launchCollection.getPropertyValue(collectionType + ":collection");

        DocumentModel collection = session.getDocument(new IdRef(collectionId));

        collectionManager.addToCollection(collection, documentModels, session);
    }
}
