/* Stand-in for the platform's collection manager (not the platform's code): membership kept on both the collection and its members. */
package org.nuxeo.ecm.collections.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

public class CollectionManager {

    public boolean isCollection(DocumentModel doc) {
        return doc.hasFacet("Collection");
    }

    public void addToCollection(DocumentModel collection, List<DocumentModel> documents, CoreSession session) {
        documents.forEach(doc -> addToCollection(collection, doc, session));
    }

    /**
     * There is no check here that the target is a collection or that the user may add to it,
     * unlike the platform's manager, which refuses such calls.
     */
    public void addToCollection(DocumentModel collection, DocumentModel doc, CoreSession session) {
        DocumentModel stored = session.getDocument(collection.getRef());
        append(stored, "collection:documentIds", doc.getId());
        session.saveDocument(stored);
        DocumentModel member = session.getDocument(doc.getRef());
        member.addFacet("CollectionMember");
        append(member, "collectionMember:collectionIds", collection.getId());
        session.saveDocument(member);
    }

    private static void append(DocumentModel doc, String xpath, String id) {
        String[] ids = (String[]) doc.getPropertyValue(xpath);
        List<String> list = new ArrayList<>(ids == null ? List.of() : Arrays.asList(ids));
        if (!list.contains(id)) {
            list.add(id);
        }
        doc.setPropertyValue(xpath, list.toArray(new String[0]));
    }
}
