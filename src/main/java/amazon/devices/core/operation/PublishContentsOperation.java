/*
 * Publishes a document, or the direct children of a folder, as proxies into a copy of its folder
 * path under the target. When given a proxy, it deletes that proxy and republishes from the live
 * document. In that case it can first apply a new expiry date and move an expired document back to
 * in progress. Each publish runs privileged, removes matching proxies from the mirrored Internal
 * or External folder, fires documentPublished and schedules picture view regeneration on the new
 * proxy.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.collectors.DocumentModelListCollector;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventProducer;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.core.schema.utils.DateParser;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.ecm.platform.picture.PictureViewsGenerationWork;
import org.nuxeo.runtime.api.Framework;

/**
 * Publish an entire Folder
 *
 */
@Operation(id = PublishContentsOperation.ID, category = "Document", label = "AMZD.PublishContentsOperation", description = "Publish selected documents (assets and sub-folders")
public class PublishContentsOperation {

    public static final String ID = "AMZD.PublishContentsOperation";

    protected static final Log logger = LogFactory.getLog(PublishContentsOperation.class);

    @Context
    protected CoreSession session;

    @Param(name = "target")
    protected DocumentModel target;

    /**
     * Parsed with DateParser; a parse failure is only logged, and the document is republished with
     * its old dc:expired.
     */
    @Param(name = "newexpiration")
    protected String newexpiration;

    @OperationMethod(collector = DocumentModelListCollector.class)
    public DocumentModelList run(DocumentModel doc) {
        DocumentModel sourceDoc = doc;
        DocumentModel originalDoc = doc;
        DocumentModelList proxies = new DocumentModelListImpl();
        if (doc.isProxy()) {
            // Two getSourceDocument hops: from the proxy to its source, then from that source to
            // its own source. Both sourceDoc and originalDoc end up on the second one, which is
            // what gets republished.
            sourceDoc = session.getSourceDocument(doc.getRef());
            originalDoc = session.getSourceDocument(sourceDoc.getRef());
            sourceDoc = originalDoc;
            // The incoming proxy is deleted before republishing, so the result replaces it rather
            // than adding a second proxy.
            session.removeDocument(doc.getRef());
            if (newexpiration != null) {
                try {
                    Calendar expiredDate = DateParser.parse(newexpiration);
                    originalDoc.setPropertyValue("dc:expired", expiredDate);
                } catch (ParseException e) {
                    logger.error("Unable to set expired date");
                }
            }
            // An expired document is moved back through to_inProgress so it can be republished
            // with its new date.
            if (originalDoc.getCurrentLifeCycleState().equals("expired")) {
                originalDoc.followTransition("to_inProgress");
            }

            session.save();
            // saveDocument stores the dc:expired change made on the in-memory originalDoc.
            session.saveDocument(originalDoc);

        }
        DocumentRef srcParent;
        // A document's folder to mirror is its parent; a folder mirrors itself.
        if (!sourceDoc.isFolder()) {
            srcParent = sourceDoc.getParentRef();
        } else {
            srcParent = sourceDoc.getRef();
        }

        String sourceRoot = "/default-domain/Approved Content/Amazon Device Hub Staging";
        // Sources outside the staging root are logged but not rejected; the root then becomes the
        // mirrored folder's own path, so replication starts from that folder.
        if (!sourceDoc.getPathAsString().contains(sourceRoot)) {
            logger.error("Invalid source path:" + sourceDoc.getPathAsString() + ". Publishing source should be in "
                    + sourceRoot);
            sourceRoot = session.getDocument(srcParent).getPathAsString();
        }

        DocumentModel targetFolder = AMZDUtils.ReplicateFolder(srcParent, sourceRoot, target.getRef(), session);
        // When no target folder can be made, nothing is published and an empty list is returned.
        if (targetFolder == null) {
            return proxies;
        }
        if (!sourceDoc.isFolder()) {
            DocumentModel proxy = publishDocument(sourceDoc, targetFolder);
            proxies.add(proxy);
        } else if (session.hasChildren(sourceDoc.getRef())) {
            // Only direct children are published; a child folder becomes a single proxy and its
            // contents are not walked.
            for (DocumentModel childAsset : session.getChildren(sourceDoc.getRef())) {
                proxies.add(publishDocument(childAsset, targetFolder));
            }
        }
        return proxies;
    }

    private DocumentModel publishDocument(DocumentModel docToPublish, DocumentModel targetSpace) {

        return Framework.doPrivileged(() -> {
            // re-get document as system and do the same thing to publish
            DocumentModel docToPublishSystem = session.getDocument(docToPublish.getRef());
            DocumentModel targetSpaceSystem = session.getDocument(targetSpace.getRef());
            DocumentModel proxy = session.publishDocument(docToPublishSystem, targetSpaceSystem);

            // Runs in the same privileged block so the cleanup can remove proxies and folders that
            // the caller may lack rights to delete.
            removeDuplicates(session, docToPublishSystem, targetSpaceSystem);
            notifyPublishedEvent(session, docToPublishSystem);

            // update picture views of the proxy
            PictureViewsGenerationWork work = new PictureViewsGenerationWork(proxy.getRepositoryName(), proxy.getId(),
                    "file:content");
            WorkManager manager = Framework.getService(WorkManager.class);
            // IF_NOT_SCHEDULED skips queueing a second regeneration for the same proxy, and true
            // schedules it to start after the transaction commits.
            manager.schedule(work, WorkManager.Scheduling.IF_NOT_SCHEDULED, true);
            return proxy;
        });
    }

    /**
     * Fires documentPublished in the document category, carrying the repository name and the
     * document's lifecycle state at publish time.
     */
    protected void notifyPublishedEvent(CoreSession session, DocumentModel doc) {
        Map<String, Serializable> properties = new HashMap<String, Serializable>(2);
        properties.put("repositoryName", doc.getRepositoryName());
        properties.put("documentLifeCycle", doc.getCurrentLifeCycleState());
        DocumentEventContext ctx = new DocumentEventContext(session, session.getPrincipal(), doc);
        ctx.setProperties(properties);
        ctx.setCategory("eventDocumentCategory");
        Event event = ctx.newEvent("documentPublished");

        EventProducer evtProducer = Framework.getService(EventProducer.class);
        evtProducer.fireEvent(event);
    }

    /**
     * Finds the twin folder by swapping the Internal root for the External root, or the External
     * root for the Internal root, in the target path. It then deletes the published document's
     * proxies there, so the document stays in only one of the two trees.
     */
    private void removeDuplicates(CoreSession session, DocumentModel doc, DocumentModel targetSpace) {
        String tempPathString;
        // get the tempSpace
        if (targetSpace.getPathAsString().startsWith("/default-domain/Amazon Device Hub/Amazon Device Hub Internal")) {
            tempPathString = targetSpace.getPathAsString().replace(
                    "/default-domain/Amazon Device Hub/Amazon Device Hub Internal",
                    "/default-domain/Amazon Device Hub/Amazon Device Hub External");
        } else {
            tempPathString = targetSpace.getPathAsString().replace(
                    "/default-domain/Amazon Device Hub/Amazon Device Hub External",
                    "/default-domain/Amazon Device Hub/Amazon Device Hub Internal");
        }
        // If the target lies in neither tree, replace leaves the path unchanged and nothing is
        // removed; a twin folder that does not exist is skipped as well.
        if (tempPathString.equals(targetSpace.getPathAsString()) || !session.exists(new PathRef(tempPathString))) {
            return;
        }
        DocumentModel tempSpace = session.getDocument(new PathRef(tempPathString));
        // Publishing a SubFolder removes the whole twin folder and everything in it.
        if ("SubFolder".equalsIgnoreCase(doc.getType())) {
            session.removeDocument(tempSpace.getRef());
        } else {
            DocumentModelList proxiesElsewhere = session.getProxies(doc.getRef(), tempSpace.getRef());
            if (!proxiesElsewhere.isEmpty()) {
                session.removeDocuments(
                        proxiesElsewhere.stream().map(proxy -> proxy.getRef()).toArray(DocumentRef[]::new));
            }
            // Deletes the twin folder once its last proxy is gone, but only when it is a
            // SubFolder.
            if ("SubFolder".equals(tempSpace.getType()) && !session.hasChildren(tempSpace.getRef())) {
                // if the subfolder is left empty, delete it too
                session.removeDocument(tempSpace.getRef());
            }
        }
    }
}
