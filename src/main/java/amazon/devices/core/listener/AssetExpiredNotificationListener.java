/*
 * Handles "documentExpiredNotify" events by loading the documents whose ids are listed in the
 * event's expiredDocs property and running AMZD.EmailUserDownloadedExpiredContent on them. The
 * from, subject and message values for that operation come from the event's properties. Unlike the
 * other listeners here, it does not need a document event context, because all of its data comes
 * from event properties. An OperationException is printed and logged for its event, and the loop
 * goes on.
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
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.runtime.api.Framework;

public class AssetExpiredNotificationListener implements PostCommitEventListener {
    protected static final Log log = LogFactory.getLog(AssetExpiredNotificationListener.class);

    @Override
    public void handleEvent(EventBundle eventBundle) {
        for (final Event event : eventBundle) {
            if (!event.getName().equals("documentExpiredNotify")) {
                continue;
            }
            EventContext ctx = event.getContext();
            try {
                notify(ctx);
            } catch (OperationException e) {
                e.printStackTrace();
                log.error("error:" + e);
            }

        }
    }

    /**
     * expiredDocs is the only property checked for null, and the method returns early with an
     * error log when it is missing. from, message and subject are read with toString, so they must
     * be present as well.
     */
    private void notify(EventContext ctx) throws OperationException {
        if (ctx.getProperty("expiredDocs") == null) {
            log.error("expiredDocs invalid!!!");
            return;
        }
        CoreSession session = ctx.getCoreSession();
        // create context map
        Map<String, Object> params = new HashMap<>();
        params.put("from", ctx.getProperty("from").toString());
        params.put("message", ctx.getProperty("message").toString());
        params.put("subject", ctx.getProperty("subject").toString());
        // The raw comma-separated id string is passed to the operation as a parameter, besides
        // being used below to load the documents.
        params.put("expiredDocs", ctx.getProperty("expiredDocs").toString());
        OperationContext octx = new OperationContext(session);
        DocumentModelList docs = new DocumentModelListImpl();
        log.debug("notify expiredDocs:" + ctx.getProperty("expiredDocs").toString());
        // The ids are split on commas with no trimming. For example, "a,b,c" gives three ids, each
        // loaded by IdRef. An id that is not found is logged and skipped, so docs can hold fewer
        // entries than there are ids.
        String[] docsUUID = ctx.getProperty("expiredDocs").toString().split(",");
        for (int i = 0; i < docsUUID.length; i++) {
            try {
                docs.add(session.getDocument(new IdRef(docsUUID[i])));
            } catch (DocumentNotFoundException e) {
                log.error("Document Not Found:" + docsUUID[i]);
            }
        }
        // A single found document goes in as a DocumentModel, and any other count goes in as the
        // list. For example, two ids with one missing give size 1 and a single-document input. If
        // none are found, an empty list is passed.
        if (docs.size() == 1) {
            octx.setInput(docs.get(0));
        } else {
            octx.setInput(docs);
        }
        AutomationService service = Framework.getService(AutomationService.class);
        service.run(octx, "AMZD.EmailUserDownloadedExpiredContent", params);
    }

}
