/*
 * Turns each "BlobDownloaded" event into a new DownloadRecord document in the DownloadRecords
 * folder. The record stores who downloaded which document, when, some of that document's metadata,
 * and a browse URL for it. Writing happens in a system session on the downloaded document's
 * repository, so the downloader's own permissions are not used. Any exception for an event is
 * logged by its message, and the next event is processed.
 */
package amazon.devices.core.listener;

import amazon.devices.core.common.AMZDUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.runtime.api.Framework;

public class BlobDownloadedListener implements PostCommitEventListener {

  private final static Log log = LogFactory.getLog(BlobDownloadedListener.class);


  public void handleEvent(EventBundle events) {
        for (final Event event : events) {
          if (!event.getName().equals("BlobDownloaded")) {
              continue;
          }
          EventContext eventContext = event.getContext();
          if (!(eventContext instanceof DocumentEventContext)) {
              continue;
          }
          DocumentModel documentModel = ((DocumentEventContext) eventContext).getSourceDocument();
          if (documentModel == null) {
              continue;
          }
          try {
            CoreSession coreSession = CoreInstance.getCoreSessionSystem(documentModel.getRepositoryName());
            // The record takes the downloaded document's name, so records for the same document
            // share a name within the folder.
            DocumentModel downloadRecord = coreSession.createDocumentModel("/default-domain/DownloadRecords", documentModel.getName(), "DownloadRecord");

            // The source content is copied first, so the download-record fields set below take
            // precedence over any copied values with the same names.
            downloadRecord.copyContent(documentModel);

            downloadRecord.setPropertyValue("downloadrecord:downloaded_doc_id", documentModel.getId());
            // The downloader comes from the event's principal, not from the system session, which
            // would report the system user.
            downloadRecord.setPropertyValue("downloadrecord:downloader", event.getContext().getPrincipal().getActingUser());
            // event.getTime() is in milliseconds, so the record keeps the time of the event, not
            // the time this listener ran.
            downloadRecord.setPropertyValue("downloadrecord:event_date", new Date(event.getTime()));
            downloadRecord.setPropertyValue("downloadrecord:marketing_names", AMZDUtils.getMarketNames(documentModel));
            downloadRecord.setPropertyValue("downloadrecord:retail_asset_types", documentModel.getPropertyValue("amz:retailAssetTypes"));
            // The link is the nuxeo.url property (or the default written in the code when that
            // property is unset), followed by "/ui/#!/browse" and the document's path. For
            // example, a document at /default-domain/x ends the URL with
            // /ui/#!/browse/default-domain/x.
            downloadRecord.setPropertyValue("downloadrecord:downloaded_doc_url", Framework.getProperty("nuxeo.url", "http://localhost:8080/nuxeo") + "/ui/#!/browse" + documentModel.getPathAsString());

            coreSession.createDocument(downloadRecord);
            // The record is saved in the system session right away, since that session is separate
            // from the event's own.
            coreSession.save();
          } catch (Exception e) {
            log.error(e.getMessage());
          }
        }
  }
}
