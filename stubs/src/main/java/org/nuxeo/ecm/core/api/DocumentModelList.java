/* Stand-in for the platform's document list (not the platform's code). */
package org.nuxeo.ecm.core.api;

import java.util.List;

public interface DocumentModelList extends List<DocumentModel> {

    long totalSize();
}
