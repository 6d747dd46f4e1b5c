/* Stand-in for the platform's file manager helpers (not the platform's code). */
package org.nuxeo.ecm.platform.filemanager.utils;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;

public class FileManagerUtils {

    /** The last segment of a client path, whatever its separators. */
    public static String fetchFileName(String fullname) {
        return fullname.substring(Math.max(fullname.lastIndexOf('/'), fullname.lastIndexOf('\\')) + 1);
    }

    public static DocumentModel getExistingDocByTitle(CoreSession session, String path, String title) {
        return session.getChildren(new PathRef(path)).stream().filter(d -> title.equals(d.getTitle())).findFirst()
                      .orElse(null);
    }
}
