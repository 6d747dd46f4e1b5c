/* Stand-in for the platform's children iterator (not the platform's code). */
package org.nuxeo.ecm.core.api;

import java.util.Iterator;

public interface DocumentModelIterator extends Iterator<DocumentModel> {
}
