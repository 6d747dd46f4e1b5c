/* Stand-in for the platform's document adapter factory contract (not the platform's code). */
package org.nuxeo.ecm.core.api.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;

public interface DocumentAdapterFactory {

    Object getAdapter(DocumentModel doc, Class<?> itf);
}
