/*
 * Creates folder-like documents during a file-manager folder import, and picks the container type
 * from the types the target parent allows. create loads the parent at the given path, adapts it to
 * AMZDAdapter, reads its allowed subtypes and passes the chosen type to defaultCreateFolder.
 * defaultCreateFolder takes the title from the imported name and returns an existing child with
 * that title when overwriting. Otherwise it checks read and add-children permission on the parent,
 * then builds, names, stores and saves the new document.
 */
package amazon.devices.core.io;

import amazon.devices.core.adapter.AMZDAdapter;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentSecurityException;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.pathsegment.PathSegmentService;
import org.nuxeo.ecm.platform.filemanager.service.extension.AbstractFolderImporter;
import org.nuxeo.ecm.platform.filemanager.utils.FileManagerUtils;
import org.nuxeo.ecm.platform.types.TypeManager;
import org.nuxeo.runtime.api.Framework;

/**
 * In Amazon Align, use different assett type for file import
 *
 */
public class AMZDFolderImporter extends AbstractFolderImporter {

    private static final Log log = LogFactory.getLog(AMZDFolderImporter.class);

    @Override
    public DocumentModel create(CoreSession documentManager, String fullname, String path, boolean overwrite, TypeManager typeManager) {
        String typeName = "SubFolder";
        // The allowed subtypes are read from the parent at path, so the type of the new folder
        // depends on where the import lands.
        AMZDAdapter adapter = documentManager.getDocument(new PathRef(path)).getAdapter(AMZDAdapter.class);
        Collection<String> types = adapter.getAllowedSubtypes();
        // Example: allowed {Fixture, Image} gives Fixture; {SubFolder, Fixture} gives SubFolder;
        // {Image}, an empty collection or null keeps the default SubFolder.
        if (types != null && types.size() != 0) {
            if (types.contains("SubFolder")) {
                typeName = "SubFolder";
            } else if (types.contains("Fixture")) {
                typeName = "Fixture";
            }
        } else {
            typeName = "SubFolder";
        }

        return defaultCreateFolder(documentManager, fullname, path, typeName, true, overwrite);

    }

    /**
     * @param containerTypeName the typeName used for container creation
     */
    public DocumentModel defaultCreateFolder(CoreSession documentManager, String fullname, String path, String containerTypeName, boolean checkAllowedSubTypes,
            boolean overwrite) {
        // The file-name part of the full imported name is both the new dc:title and the lookup key
        // used when overwriting.
        String title = FileManagerUtils.fetchFileName(fullname);
        // With overwrite set, an existing child of path with the same title is returned unchanged,
        // so importing the same folder again reuses it instead of adding a sibling.
        if (overwrite) {
            DocumentModel docModel = FileManagerUtils.getExistingDocByTitle(documentManager, path, title);
            if (docModel != null) {
                return docModel;
            }
        }

        PathRef containerRef = new PathRef(path);
        // Both permissions are required on the parent; if either is missing,
        // DocumentSecurityException is thrown and nothing is created.
        if (documentManager.hasPermission(containerRef, "ReadProperties") && documentManager.hasPermission(containerRef, "AddChildren")) {
            PathSegmentService pss = Framework.getService(PathSegmentService.class);
            DocumentModel docModel = documentManager.createDocumentModel(containerTypeName);
            docModel.setPropertyValue("dc:title", title);
            // The title is set before the path segment is generated, so the segment is derived
            // from a model that already carries the title.
            docModel.setPathInfo(path, pss.generatePathSegment(docModel));
            docModel = documentManager.createDocument(docModel);
            // save flushes the session so the created container is persisted before it is
            // returned.
            documentManager.save();
            log.debug(String.format("Created container: %s with type %s", docModel.getName(), containerTypeName));
            return docModel;
        } else {
            throw new DocumentSecurityException("Not enough rights to create folder");
        }
    }

}
