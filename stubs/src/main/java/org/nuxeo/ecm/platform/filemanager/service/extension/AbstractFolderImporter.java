/* Stand-in for the platform's folder importer base (not the platform's code). */
package org.nuxeo.ecm.platform.filemanager.service.extension;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.types.TypeManager;

public abstract class AbstractFolderImporter {

    public abstract DocumentModel create(CoreSession documentManager, String fullname, String path,
            boolean overwrite, TypeManager typeManager);
}
