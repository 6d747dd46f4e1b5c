/* Stand-in for the platform's document list (not the platform's code). */
package org.nuxeo.ecm.core.api.impl;

import java.util.ArrayList;
import java.util.Collection;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

public class DocumentModelListImpl extends ArrayList<DocumentModel> implements DocumentModelList {

    private static final long serialVersionUID = 1L;

    public DocumentModelListImpl() {
    }

    public DocumentModelListImpl(Collection<DocumentModel> documents) {
        super(documents);
    }

    /**
     * Always the element count here, while the platform's list can report a total that is set
     * separately.
     */
    @Override
    public long totalSize() {
        return size();
    }
}
