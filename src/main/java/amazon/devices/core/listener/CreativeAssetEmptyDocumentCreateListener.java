/*
 * For documents of any type in Constant.DOCTYPE.ASSET_TYPES, copies the "approval" schema metadata
 * from the parent project onto the document through AMZDUtils.inheritSchemaMetadata. It is a
 * synchronous listener that gets one event at a time and accepts any event name. Only the
 * document's type decides whether process runs.
 */
package amazon.devices.core.listener;

import amazon.devices.core.common.AMZDUtils;
import amazon.devices.core.common.Constant;

import java.util.Arrays;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;

public class CreativeAssetEmptyDocumentCreateListener implements EventListener {

    @Override
    public void handleEvent(Event event) {

        EventContext ctx = event.getContext();
        if (!(ctx instanceof DocumentEventContext)) {
            return;
        }
        DocumentModel doc = ((DocumentEventContext) ctx).getSourceDocument();
        if (doc == null) {
            return;
        }
        String type = doc.getType();

        if (Constant.DOCTYPE.ASSET_TYPES.contains(type)) {
            process(doc, ctx);
        }
    }

    /**
     * The parentPath event property must hold a valid path, because it is resolved with
     * getDocument. If the parent is a SubFolder or a Planning, AMZDUtils.getParentProject finds
     * the project before the metadata is copied.
     */
    private void process(DocumentModel doc, EventContext ctx) {
        CoreSession session = ctx.getCoreSession();
        String parentPath = (String) ctx.getProperty("parentPath");
        DocumentModel parentProject = ctx.getCoreSession().getDocument(new PathRef(parentPath));
        if ("SubFolder".equals(parentProject.getType()) ||
                "Planning".equals(parentProject.getType())) {
            parentProject = AMZDUtils.getParentProject(parentProject, session);
        }
        doc = AMZDUtils.inheritSchemaMetadata(doc, parentProject, Arrays.asList("approval"));
    }
}
