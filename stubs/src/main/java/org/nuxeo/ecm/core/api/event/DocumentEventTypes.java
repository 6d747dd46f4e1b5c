/* Stand-in for the platform's document event names (not the platform's code). */
package org.nuxeo.ecm.core.api.event;

public class DocumentEventTypes {

    public static final String EMPTY_DOCUMENT_MODEL_CREATED = "emptyDocumentModelCreated";

    public static final String DOCUMENT_CREATED = "documentCreated";

    public static final String DOCUMENT_CREATED_BY_COPY = "documentCreatedByCopy";

    public static final String DOCUMENT_MODIFIED = "documentModified";
}
