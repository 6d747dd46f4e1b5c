/*
 * Walks a folder or collection recursively and builds one zip per container from the rendition
 * blobs of its contents, so nested containers become nested zips inside their parent's archive.
 * run calls processContainer, which gathers blobs through getCollectionBlobs or getFolderishBlobs;
 * both call getRendition on each item, and getRendition either resolves a leaf's blob through the
 * custom download service or calls processContainer again for a nested container. maxDepth bounds
 * that recursion, limit caps the blobs kept per container, and a container that yields no blobs
 * returns null so its parent skips it.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.CustomBlobZipUtils;
import amazon.devices.core.download.CustomDownloadServiceImpl;
import amazon.devices.core.download.RequestRendition;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.collections.api.CollectionManager;
import org.nuxeo.ecm.collections.core.adapter.Collection;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelIterator;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.io.download.DownloadService;
import org.nuxeo.runtime.api.Framework;

/**
 * Gets the list of blob of the folder's children or the collection's members renditions. Returns a blob list file
 * containing all the rendition blobs.
 * <p>
 * If the container holds no renditions, null is returned.
 */
@Operation(id = GetContainerContentsRendition.ID, category = "Files", label = "Gets the folder's children or the collection's members renditions", description = "Gets the list of blob of the folder's children or the collection's members renditions. Returns a blob list file containing all the rendition blobs.")
public class GetContainerContentsRendition {

    private static final Logger log = LogManager.getLogger(GetContainerContentsRendition.class);

    public final static String ID = "Document.GetContainerContentsRendition";

    @Context
    protected CollectionManager collectionManager;

    @Param(name = "reason", required = false)
    protected String reason;

    /**
     * Passed unchanged to the download service for every leaf document to choose which rendition
     * is resolved.
     */
    @Param(name = "renditionReq", required = false)
    protected RequestRendition requestRendition;

    /**
     * The cap applies to each container on its own rather than to the whole tree; a value below 0
     * disables it, while 0 behaves like 1 because the count is checked only after a blob has been
     * added.
     */
    @Param(name = "limit", description = "Limit of members to be returned. Default is 1000.", required = false)
    protected int limit = 1000;

    /**
     * run rejects values below 1; the depth is compared only for nested containers, so leaf
     * documents are resolved at any depth.
     */
    @Param(name = "maxDepth", description = "Depth of the hierarchy to be explored. Default is 10.", required = false)
    protected int maxDepth = 10;

    @Context
    protected CoreSession session;

    @Context
    protected OperationContext ctx;

    /**
     * Collection members are identified by id, so a member that no longer exists or is in the
     * trash is skipped before it is loaded.
     */
    protected BlobList getCollectionBlobs(Collection collection, int currentDepth) throws IOException {
        BlobList blobs = new BlobList();
        int added = 0;
        for (String memberId : collection.getCollectedDocumentIds()) {
            DocumentRef memberRef = new IdRef(memberId);
            if (!session.exists(memberRef) || session.isTrashed(memberRef)) {
                continue;
            }
            DocumentModel member = session.getDocument(memberRef);
            // The depth is increased here for collection members, while folders increase it in
            // processContainer before their children are visited; both paths therefore give direct
            // contents one level more than their container.
            Blob blob = getRendition(member, currentDepth + 1);
            if (blob == null) {
                continue;
            }
            blobs.add(blob);
            // Only non-null blobs count toward the limit. Example: with limit 2, a collection
            // whose first member has no rendition still returns the next two blobs.
            if (limit > -1) {
                added++;
                if (added >= limit) {
                    log.debug("Limit of {} reached, increase the limit parameter to get more results.", limit);
                    break;
                }
            }
        }

        return blobs;
    }

    protected Blob getRendition(DocumentModel doc, int currentDepth) throws IOException {

        Blob blob;
        // A document that is neither folderish nor a collection is a leaf; the cast requires the
        // registered DownloadService to be CustomDownloadServiceImpl and would otherwise fail with
        // ClassCastException.
        if (!doc.hasFacet("Folderish") && !collectionManager.isCollection(doc)) {
            CustomDownloadServiceImpl ds = (CustomDownloadServiceImpl) Framework.getService(DownloadService.class);
            blob = ds.resolveBlob(doc, requestRendition);
        } else {
            // Example: with maxDepth 1, the top folder's children are visited at depth 1, so a
            // subfolder among them returns null here and only direct leaf files are zipped.
            if (currentDepth >= maxDepth) {
                return null;
            }
            blob = processContainer(doc, currentDepth);
        }

        return blob;
    }

    protected BlobList getFolderishBlobs(DocumentModel parent, int currentDepth) throws IOException {
        BlobList blobs = new BlobList();
        int added = 0;
        DocumentModelIterator it = session.getChildrenIterator(parent.getRef());
        while (it.hasNext()) {
            DocumentModel child = it.next();
            // Trashed children are skipped before any rendition is attempted.
            if (child.isTrashed()) {
                continue;
            }
            Blob blob = getRendition(child, currentDepth);
            if (blob == null) {
                continue;
            }
            blobs.add(blob);
            if (limit > -1) {
                added++;
                if (added >= limit) {
                    log.debug("Limit of {} reached, increase the limit parameter to get more results.", limit);
                    break;
                }
            }
        }

        return blobs;
    }

    protected Blob processContainer(DocumentModel doc, int currentDepth) throws IOException {
        BlobList blobs;
        // The collection check comes first, so a document that is both a collection and folderish
        // is handled through its collected members, not its children.
        if (collectionManager.isCollection(doc)) {
            blobs = getCollectionBlobs(doc.getAdapter(Collection.class), currentDepth);
        } else if (doc.hasFacet("Folderish")) {
            blobs = getFolderishBlobs(doc, currentDepth + 1);
        } else {
            throw new NuxeoException("The operation only accepts folderish document or collection");
        }
        // Returning null instead of an empty zip lets the caller drop empty containers; at the top
        // level this makes run return null.
        if (blobs.isEmpty()) {
            return null;
        }
        // Each archive is named after its container's title.
        return CustomBlobZipUtils.zip(blobs, doc.getTitle());
    }

    @OperationMethod
    public Blob run(DocumentModel doc) throws IOException {
        // The top container starts at depth 0, and a maxDepth of 0 would make every nested
        // container return null, so values below 1 are rejected up front.
        if (maxDepth <= 0) {
            throw new NuxeoException("Maximum depth must greater or equal to 1.");
        }
        return processContainer(doc, 0);
    }

}
