/* Stand-in for the platform's file manager (not the platform's code): folders created through the registered folder importer. */
package org.nuxeo.ecm.platform.filemanager.api;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.filemanager.service.extension.AbstractFolderImporter;

public class FileManager {

    private AbstractFolderImporter folderImporter;

    public void setFolderImporter(AbstractFolderImporter folderImporter) {
        this.folderImporter = folderImporter;
    }

    public DocumentModel createFolder(CoreSession session, String fullname, String path, boolean overwrite) {
        return folderImporter.create(session, fullname, path, overwrite, null);
    }
}
