/*
 * Handles "documentExpired" events after commit in two steps: it moves each expired document into
 * an archive section, then runs the same permission-update operation that the archive listener
 * uses. handleEvent picks out document events with a source document and calls move and then
 * updatePermission with the event's session. The document that the move returns is the input to
 * the permission step. move creates the archive section on first use if it is missing. An
 * OperationException from either step is logged, ends the work for that document only, and skips
 * the permission update when the move failed.
 */
package amazon.devices.core.listener;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.runtime.api.Framework;

public class AssetExpiredListener implements PostCommitEventListener {
    protected static final Log log = LogFactory.getLog(AssetExpiredListener.class);

    @Override
    public void handleEvent(EventBundle eventBundle) {
        for (final Event event : eventBundle) {
            if (!event.getName().equals("documentExpired")) {
                continue;
            }
            EventContext ctx = event.getContext();
            if (!(ctx instanceof DocumentEventContext)) {
                continue;
            }
            DocumentModel doc = ((DocumentEventContext) ctx).getSourceDocument();
            if (doc == null) {
                continue;
            }
            CoreSession session = ctx.getCoreSession();

            try {
                // The order matters: updatePermission gets the document returned by AMZD.Move, so
                // it acts on the document at its new place in the archive.
                doc = move(doc, session);
                doc = updatePermission(doc, session);
            } catch (OperationException e) {
                e.printStackTrace();
                log.error("error:" + e);
            }
        }
    }

    /**
     * Resolves a source and a target section under the hub folder and runs AMZD.Move on the
     * document, passing both sections as DocumentModel parameters rather than as paths.
     */
    private DocumentModel move(DocumentModel doc, CoreSession session) throws OperationException {
        AutomationService service = Framework.getService(AutomationService.class);
        Map<String, Object> params = new HashMap<>();

        DocumentModel archiveSection;
        // Only DocumentNotFoundException is caught here. In that case the archive section is built
        // as an AMZDeviceHubType document under the hub folder, given its title and persisted with
        // createDocument, and a warning is logged.
        try {
            archiveSection =
                    session.getDocument(new PathRef("/default-domain/Amazon Device Hub/Amazon Device Hub Archive"));
        } catch (DocumentNotFoundException e) {
            archiveSection =
                    session.createDocumentModel("/default-domain/Amazon Device Hub", "Amazon Device Hub Archive",
                            "AMZDeviceHubType");
            archiveSection.setPropertyValue("dc:title", "Amazon Device Hub Archive");
            archiveSection = session.createDocument(archiveSection);
            log.warn("Amazon Device Hub Archive not found, Created one " + archiveSection);
        }
        // The External section is fetched first in every case, so it must exist. If the document's
        // path does not contain the External section's path anywhere, the Internal section is used
        // instead. For example, a document under the Internal section gives indexOf -1 and picks
        // Internal, and so does a document under any other path.
        DocumentModel sourceSection =
                session.getDocument(new PathRef("/default-domain/Amazon Device Hub/Amazon Device Hub External"));
        if (doc.getPathAsString().indexOf("/default-domain/Amazon Device Hub/Amazon Device Hub External") == -1) {
            sourceSection =
                    session.getDocument(new PathRef("/default-domain/Amazon Device Hub/Amazon Device Hub Internal"));
        }
        // This is a new context for each call, with the expired document as its input and the two
        // sections in the parameter map.
        OperationContext ctx = new OperationContext(session);
        ctx.setInput(doc);
        params.put("sourceFolder", sourceSection);
        params.put("targetFolder", archiveSection);
        return (DocumentModel) service.run(ctx, "AMZD.Move", params);
    }

    /**
     * Same steps as the archive listener: a fresh context, the moved document as input, and the
     * output cast back to a document.
     */
    private DocumentModel updatePermission(DocumentModel doc, CoreSession session) throws OperationException {
        AutomationService service = Framework.getService(AutomationService.class);
        OperationContext ctx = new OperationContext(session);
        ctx.setInput(doc);
        return (DocumentModel) service.run(ctx, "AMZD.UpdateExpiredContentPermission");
    }

}
