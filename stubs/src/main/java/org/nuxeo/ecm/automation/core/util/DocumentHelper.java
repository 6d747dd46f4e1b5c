/* Stand-in for the platform's document helper (not the platform's code). */
package org.nuxeo.ecm.automation.core.util;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

public class DocumentHelper {

    public static DocumentModel saveDocument(CoreSession session, DocumentModel doc) {
        return session.saveDocument(doc);
    }
}
