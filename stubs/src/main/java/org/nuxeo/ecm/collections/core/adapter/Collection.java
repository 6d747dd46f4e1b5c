/* Stand-in for the platform's collection adapter (not the platform's code). */
package org.nuxeo.ecm.collections.core.adapter;

import java.util.Arrays;
import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;

public class Collection {

    private final DocumentModel doc;

    public Collection(DocumentModel doc) {
        this.doc = doc;
    }

    public List<String> getCollectedDocumentIds() {
        String[] ids = (String[]) doc.getPropertyValue("collection:documentIds");
        return ids == null ? List.of() : Arrays.asList(ids);
    }
}
