/* Stand-in for the platform's document event context (not the platform's code). */
package org.nuxeo.ecm.core.event.impl;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.event.EventContext;

public class DocumentEventContext extends EventContext {

    private final DocumentModel source;

    public DocumentEventContext(CoreSession session, NuxeoPrincipal principal, DocumentModel source) {
        super(session, principal);
        this.source = source;
    }

    public DocumentModel getSourceDocument() {
        return source;
    }
}
