/*
 * Extends the platform download service so that a download resolves to one blob per document for a
 * requested rendition, and adds extra details to download audit entries. resolveBlob sends folders
 * and collections to an automation operation that renders their contents, and sends other
 * documents to resolveRendition. resolveRendition picks a rendition name from the RequestRendition
 * and the document's facets, fetches the blob, checks the download permission and logs the
 * download. logBlobDownload tags its entry "userDownload", which makes the overridden logDownload
 * fire a "BlobDownloaded" event before it delegates to the parent's audit logging. Failures are
 * logged and become a null blob, not an exception.
 */
package amazon.devices.core.download;

import amazon.devices.core.common.AMZDUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventProducer;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.core.io.download.DownloadServiceImpl;
import org.nuxeo.ecm.platform.rendition.Rendition;
import org.nuxeo.ecm.platform.rendition.service.RenditionService;
import org.nuxeo.runtime.api.Framework;

public class CustomDownloadServiceImpl extends DownloadServiceImpl {

    private static final Logger log = LogManager.getLogger(CustomDownloadServiceImpl.class);

    /**
     * Returns null when the operation fails or the rendition cannot be resolved. This branch gives
     * the document to the operation as input and the request rendition as a parameter, and does
     * not run the permission check or logging that resolveRendition runs.
     */
    public Blob resolveBlob(DocumentModel doc, RequestRendition requestRendition) {
        Blob blob;
        if (doc.isFolder() || doc.hasFacet("Collection")) {
            CoreSession session = doc.getCoreSession();
            try (OperationContext ctx = new OperationContext(session)) {
                Map<String, Object> params = new HashMap<>();
                params.put("reason", "download");
                params.put("renditionReq", requestRendition);
                ctx.setInput(doc);
                blob = (Blob) Framework.getService(AutomationService.class).run(ctx, "Document.GetContainerContentsRendition", params);
            } catch (Exception e) {
                log.error("Error executing GetContentsRendition operation for folderish doc '{}': {}",
                        doc.getPathAsString(),
                        e);
                blob = null;
            }
        } else {
            blob = resolveRendition(doc, requestRendition);
        }
        return blob;
    }

    private Blob resolveRendition(DocumentModel doc, RequestRendition requestRendition) {
        Blob blob;
        String renditionName = requestRendition.getValue(doc);
        // The name is compared ignoring case. For example, ORIGINAL_JPEG on a video resolves to
        // "Original" because its video name defaults to that, so the main file is served.
        if (renditionName.equalsIgnoreCase("Original")) {
            // Calls the inherited overload that reads the blob stored at the given xpath.
            blob = resolveBlob(doc, "file:content");
        } else {
            Rendition rendition;
            try {
                rendition = Framework.getService(RenditionService.class).getRendition(doc, renditionName);
            } catch (Exception e) {
                log.error("Error getting rendition '{}' for doc '{}': {}",
                        renditionName,
                        doc.getPathAsString(),
                        e);
                rendition = null;
            }
            // A lookup that threw and a rendition that does not exist both end up here with a null
            // blob.
            if (rendition == null) {
                log.warn("Rendition '{}' not available for doc: '{}'", renditionName, doc.getPathAsString());
                blob = null;
            } else {
                blob = rendition.getBlob();
                if (blob == null) {
                    log.debug("Rendition '{}' has an null Blob for document '{}'", rendition::getName, doc::getPathAsString);
                }
            }
        }
        // The permission check runs only once a blob exists; a refusal turns the result into null,
        // and only allowed blobs are logged.
        if (blob != null) {
            if (!checkPermission(doc, null, blob, "download", Collections.emptyMap())) {
                log.warn("Not allowed to bulk download blob for document {}", doc::getPathAsString);
                blob = null;
            } else {
                logBlobDownload(doc, blob);
            }
        }
        return blob;
    }

    /**
     * Stores clientReason "userDownload". For documents with the amazon schema it also stores
     * their retail asset types and market names. Because of that reason, logDownload computes and
     * puts those same two keys again.
     */
    public void logBlobDownload(DocumentModel doc, Blob blob) {
        Map<String, Serializable> extendedInfos = new HashMap<>();
        extendedInfos.put("clientReason", "userDownload");
        if (doc.hasSchema("amazon")) {
            String[] retailAssetTypes = (String[]) doc.getPropertyValue("amz:retailAssetTypes");
            extendedInfos.put("retailAssetTypes", retailAssetTypes);
            extendedInfos.put("marketNames", AMZDUtils.getMarketNames(doc));
        }
        // When there is no blob, the document title is used as the filename.
        logDownload(null,
                doc,
                null,
                blob == null ? doc.getTitle() : blob.getFilename(),
                "download",
                extendedInfos);
    }

    @Override
    public void logDownload(HttpServletRequest request, DocumentModel doc, String xpath, String filename, String reason,
                            Map<String, Serializable> extendedInfos) {
        // With null extended infos, the call goes straight to the parent unchanged.
        if (extendedInfos != null) {
            // Only a "userDownload" entry with a document fires the event. A "view" entry gets
            // downloadReason "view" instead, and any other reason passes through untouched.
            if (doc != null && "userDownload".equalsIgnoreCase((String) extendedInfos.get("clientReason"))) {
                if (doc != null && doc.hasSchema("amazon")) {
                    String[] retailAssetTypes = (String[]) doc.getPropertyValue("amz:retailAssetTypes");
                    extendedInfos.put("retailAssetTypes", retailAssetTypes);
                    extendedInfos.put("marketNames", AMZDUtils.getMarketNames(doc));
                }
                EventProducer eventProducer = Framework.getService(EventProducer.class);
                // The event is built from the document's own session and principal, so it is tied
                // to the downloading user's context.
                DocumentEventContext documentEventContext = new DocumentEventContext(doc.getCoreSession(),
                        doc.getPrincipal(),
                        doc);
                Event blob_download_event = documentEventContext.newEvent("BlobDownloaded");
                eventProducer.fireEvent(blob_download_event);
            } else if ("view".equalsIgnoreCase((String) extendedInfos.get("clientReason"))) {
                extendedInfos.put("downloadReason", "view");
            }
        }
        // Runs on every path, so the audit entry is written whether or not an event was fired.
        super.logDownload(request, doc, xpath, filename, reason, extendedInfos);
    }
}
