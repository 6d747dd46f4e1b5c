/*
 * Splits the input assets into groups by the workflow code that AMZDUtils computes from the shared
 * project and each asset. It then creates and saves one Batch document per group under that
 * project. Each batch stores its assets' ids in batch:documents, and the new batches are returned.
 * The order of the returned batches follows HashMap key iteration, so callers should not rely on
 * it.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

/**
 * Operation to split the documents into several documents which belong to one
 * workflow type.
 *
 */
@Operation(id = OneStageWorkflowSplitBatchOperation.ID, category = "Workflow Context", label = "AMZD.OneStageWorkflowSplitBatchOperation", description = "Split documents into several batch based on has_approval fields")
public class OneStageWorkflowSplitBatchOperation {

    public static final String ID = "AMZD.OneStageWorkflowSplitBatchOperation";

    protected static final Log logger = LogFactory.getLog(OneStageWorkflowSplitBatchOperation.class);

    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    @OperationMethod
    public DocumentModelList run(DocumentModelList docs) throws OperationException {
        // A null or empty list fails before any batch is created.
        if (docs == null || docs.isEmpty()) {
            logger.error("No documents in the batch");
            throw new OperationException("No documents in the batch");
        }
        // The first document's project is used for every document in the list.
        DocumentModel parent = AMZDUtils.getParentProject(docs.get(0), session);
        if (parent == null) {
            logger.error("No parent project found for the batch");
            throw new OperationException("No parent project for the batch");
        }
        // Each asset is added to exactly one list, keyed by its code, and lists keep input order;
        // for example, codes A, B, A give two groups: A with the first and third assets, B with
        // the second.
        Map<String, List<DocumentModel>> splittedDocuments = new HashMap<>();
        for (DocumentModel asset : docs) {
            String code = AMZDUtils.calculateWorkflowCode(parent, asset);
            if (splittedDocuments.get(code) == null) {
                List<DocumentModel> assets = new ArrayList<>();
                assets.add(asset);
                splittedDocuments.put(code, assets);
            } else {
                splittedDocuments.get(code).add(asset);
            }
        }

        // Create one batch document per workflow code
        DocumentModelList batches = new DocumentModelListImpl();
        // Iteration order of a HashMap is unspecified, so the batch order can differ from the
        // order in which codes first appeared.
        for (String workflowCode : splittedDocuments.keySet()) {
            DocumentModel batch = createBatch(session, parent, workflowCode, splittedDocuments.get(workflowCode));
            batches.add(batch);
        }
        return batches;

    }

    private DocumentModel createBatch(CoreSession session, DocumentModel parent, String workflowCode,
            List<DocumentModel> assets) {
        // Builds the batch in memory at the project's path; it exists in the repository only after
        // createDocument below.
        DocumentModel batch = session.createDocumentModel(parent.getPathAsString(), "approval-batch", "Batch");
        // The title carries the group's code; for a code "X1" it becomes "approval-batch-X1".
        batch.setPropertyValue("dc:title", "approval-batch-" + workflowCode);
        // Stores the member asset ids as an Object array, in the group's input order.
        batch.setPropertyValue("batch:documents",
                assets.stream().map(asset -> asset.getId()).collect(Collectors.toList()).toArray());
        batch = session.createDocument(batch);
        // session.save is called once for each batch created.
        session.save();
        return batch;

    }
}
