/*
 * Runs the automation operation AMZD.UpdateExpiredContentPermission on each document named in a
 * "documentArchived" event, after the transaction commits. handleEvent filters the bundle down to
 * document events with a source document and hands each document, with the event's own core
 * session, to updatePermission. If one document's operation throws an OperationException, it is
 * printed and logged, and the loop goes on with the next event in the bundle.
 */
package amazon.devices.core.listener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.runtime.api.Framework;

public class AssetArchiveListener implements PostCommitEventListener {
    protected static final Log log = LogFactory.getLog(AssetArchiveListener.class);

    @Override
    public void handleEvent(EventBundle eventBundle) {
        for (final Event event : eventBundle) {
            if (!event.getName().equals("documentArchived")) {
                continue;
            }
            EventContext ctx = event.getContext();
            if (!(ctx instanceof DocumentEventContext)) {
                continue;
            }
            // A DocumentEventContext may carry no source document, so null is checked before use.
            DocumentModel doc = ((DocumentEventContext) ctx).getSourceDocument();
            if (doc == null) {
                continue;
            }
            // The operation runs under the session the event arrived with, not a system session.
            CoreSession session = ctx.getCoreSession();

            try {
                doc = updatePermission(doc, session);
            } catch (OperationException e) {
                e.printStackTrace();
                log.error("error:" + e);
            }
        }
    }

    /**
     * Looks up the AutomationService on every call and builds a fresh OperationContext with the
     * document as its input. It then casts the operation's output to DocumentModel, so the
     * operation is expected to return a single document.
     */
    private DocumentModel updatePermission(DocumentModel doc, CoreSession session) throws OperationException {
        AutomationService service = Framework.getService(AutomationService.class);
        OperationContext ctx = new OperationContext(session);
        ctx.setInput(doc);
        return (DocumentModel) service.run(ctx, "AMZD.UpdateExpiredContentPermission");
    }

}
