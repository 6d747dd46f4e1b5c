/*
 * Collects one blob per input document, using the rendition name at the same position in
 * renditionNames, and returns all of them zipped into one blob. It requires the registered
 * DownloadService to be a CustomDownloadServiceImpl, since resolveBlob is called on that class.
 * Documents that resolve to no blob are skipped, and the zip is built only when at least one blob
 * remains.
 */
package amazon.devices.core.operation;

import amazon.devices.core.download.CustomDownloadServiceImpl;
import amazon.devices.core.download.RequestRendition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.io.download.DownloadService;
import org.nuxeo.ecm.core.utils.BlobUtils;
import org.nuxeo.runtime.api.Framework;

/**
 * Download published assets from Cart
 */
@Operation(id = CartDownload.ID, category = "Files", label = "Download published assets from Cart")
public class CartDownload {

    private static final Logger log = LogManager.getLogger(CartDownload.class);

    public static final String ID = "AMZD.CartDownload";

    @Context
    protected CoreSession session;

    @Param(name = "filename", required = false)
    protected String fileName;

    @Param(name = "renditionNames")
    protected StringList renditionNames;

    @OperationMethod
    public Blob run(DocumentModelList docs) throws IOException {
        // The cast throws ClassCastException if a different DownloadService implementation is
        // registered.
        CustomDownloadServiceImpl downloadService = (CustomDownloadServiceImpl) Framework
                .getService(DownloadService.class);

        List<Blob> blobs = new ArrayList<>( docs.size() );

        // renditionNames is read by index, so it needs at least as many entries as docs. For docs
        // [A, B], A is paired with the first name and B with the second; a shorter list fails on
        // get(i).
        for ( int i = 0; i <docs.size(); i ++) {
            Blob blob = downloadService.resolveBlob(docs.get(i), RequestRendition.getEnum(renditionNames.get(i)));

            // An unresolved document only logs a warning; it does not fail the whole download.
            if (null == blob) {
                log.warn("Not able to resolve blob");
            } else {
                blobs.add(blob);
            }
        }

        // Returns null rather than an empty zip when nothing resolved, which includes an empty
        // input list.
        if (blobs.isEmpty()) {
            log.debug("No blob to be zipped");
            return null;
        }

        // A null, empty or whitespace-only filename falls back to the fixed name.
        String filename = StringUtils.isNotBlank(fileName) ? this.fileName : "Shopping Cart Download";

        return BlobUtils.zip(blobs, filename);
    }

}
