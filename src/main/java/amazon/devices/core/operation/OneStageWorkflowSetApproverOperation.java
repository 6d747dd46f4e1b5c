/*
 * Chooses which approval stage a one-stage workflow runs and who approves it. It writes both
 * values into the context's WorkflowVariables map and into the route's graph variables. On the
 * first call, when the route has no launchedApproval yet, getFirstApproval checks the project's
 * need flags in a fixed order (Copy, Requester, Utterance, Legal, TM, Accessibility Standards,
 * Retailer) and takes the first stage still pending. On later calls, setApproval reads the
 * approver list again for the stage already recorded. Both paths look only at the first input
 * document and the parent project that AMZDUtils finds for it.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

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
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.platform.routing.core.impl.GraphRoute;

/**
 * Operation to set the approver for the current task for one stage approval workflow.
 *
 */
@SuppressWarnings("rawtypes")
@Operation(id = OneStageWorkflowSetApproverOperation.ID, category = "Workflow Context", label = "AMZD.OneStageWorkflowSetApproverOperation", description = "Get workflow approver for one stage approval workflow")
public class OneStageWorkflowSetApproverOperation {

    public static final String ID = "AMZD.OneStageWorkflowSetApproverOperation";

    protected static final Log logger = LogFactory.getLog(OneStageWorkflowSetApproverOperation.class);

    /**
     * The need and has flags count only when they equal this exact, case-sensitive string, so
     * "yes" or "YES" counts as not set.
     */
    private static final String YES = "Yes";

    /**
     * Injected by the automation framework; run reads workflowInstanceId and the WorkflowVariables
     * map from it.
     */
    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    /**
     * Sets approver for the current workflow.
     *
     * @param docs DocumentModelList
     * @throws OperationException
     */
    @SuppressWarnings("unchecked")
    @OperationMethod
    public void run(DocumentModelList docs) throws OperationException {
        // Loads the route instance named in the context so its variables can be reached through
        // the GraphRoute adapter.
        String workflowInstanceId = (String) ctx.get("workflowInstanceId");
        DocumentModel workflowInstance = session.getDocument(new IdRef(workflowInstanceId));
        GraphRoute graph = workflowInstance.getAdapter(GraphRoute.class);
        Map<String, Serializable> vars = graph.getVariables();
        // A missing launchedApproval marks the first pass. Once the else branch below records a
        // stage in the route variables, later calls reach setApproval instead.
        if (vars.get("launchedApproval") == null) {
            Map<String, Serializable> firstApproval = getFirstApproval(docs, session);
            // Null means no parent project was found or no stage is pending. Neither map is
            // touched then, so any earlier approver value stays as it was.
            if (firstApproval == null) {
                logger.warn("No approval is needed");
                return;
            }
            ((Map) ctx.get("WorkflowVariables")).put("launchedApproval", firstApproval.get("launchedApproval"));
            ((Map) ctx.get("WorkflowVariables")).put("approver", firstApproval.get("approver"));
            vars.put("launchedApproval", firstApproval.get("launchedApproval"));
            vars.put("approver", firstApproval.get("approver"));
        } else {
            // The stored value is cast to String, so it must have been written as a String, as the
            // first pass does.
            setApproval((String) vars.get("launchedApproval"), docs, session, ctx, vars);
        }
    }

    /**
     * Maps the recorded stage name to the project property holding its approvers and writes that
     * value to both maps. The case labels must match the strings getFirstApproval stores; for
     * example, "Accessibility Standards" reads approval:accessibility_approvers.
     */
    @SuppressWarnings("unchecked")
    private void setApproval(String launchedApproval, DocumentModelList docs, CoreSession session,
            OperationContext ctx, Map<String, Serializable> graphVar) throws OperationException {
        DocumentModel asset = docs.get(0);
        DocumentModel parent = AMZDUtils.getParentProject(asset, session);
        // Unlike getFirstApproval, which returns null quietly, a missing project here is an error
        // and stops the operation.
        if (parent == null) {
            String errorMessage = "No project found for the asset";
            logger.error(errorMessage);
            throw new OperationException(errorMessage);
        }
        // launchedApproval is non-null here because run calls this method only after its null
        // check.
        switch (launchedApproval) {
            case "Copy":
                ((Map) ctx.get("WorkflowVariables")).put("approver", parent.getPropertyValue("approval:copy_approvers"));
                graphVar.put("approver", parent.getPropertyValue("approval:copy_approvers"));
                break;
            case "Requester":
                ((Map) ctx.get("WorkflowVariables")).put("approver", parent.getPropertyValue("approval:requester_approvers"));
                graphVar.put("approver", parent.getPropertyValue("approval:requester_approvers"));
                break;
            case "Utterance":
                ((Map) ctx.get("WorkflowVariables")).put("approver",
                        parent.getPropertyValue("approval:utterance_approvers"));
                graphVar.put("approver", parent.getPropertyValue("approval:utterance_approvers"));
                break;
            case "Legal":
                ((Map) ctx.get("WorkflowVariables")).put("approver", parent.getPropertyValue("approval:legal_approvers"));
                graphVar.put("approver", parent.getPropertyValue("approval:legal_approvers"));
                break;
            case "TM":
                ((Map) ctx.get("WorkflowVariables")).put("approver", parent.getPropertyValue("approval:tm_approvers"));
                graphVar.put("approver", parent.getPropertyValue("approval:tm_approvers"));
                break;
            case "Accessibility Standards":
                ((Map) ctx.get("WorkflowVariables")).put("approver",
                        parent.getPropertyValue("approval:accessibility_approvers"));
                graphVar.put("approver", parent.getPropertyValue("approval:accessibility_approvers"));
                break;
            case "Retailer":
                ((Map) ctx.get("WorkflowVariables")).put("approver",
                        parent.getPropertyValue("approval:retailer_approvers"));
                graphVar.put("approver", parent.getPropertyValue("approval:retailer_approvers"));
                break;
            // An unknown stage name only logs a warning; both maps keep their previous approver.
            default:
                logger.warn(launchedApproval + " is not supported launchedApproval type");
                return;
        }
    }

    /**
     * Returns a two-entry map (launchedApproval and approver) for the first pending stage, or null
     * when nothing is pending or there is no project.
     */
    private Map<String, Serializable> getFirstApproval(DocumentModelList docs, CoreSession session) {
        Map<String, Serializable> firstApproval = new HashMap<String, Serializable>();
        DocumentModel asset = docs.get(0);
        DocumentModel parent = AMZDUtils.getParentProject(asset, session);
        if (parent == null) {
            return null;
        }
        // A stage is pending when the project's need flag is "Yes" and the asset's matching has
        // flag is anything else, including null. Example: need_copy "No", need_requester "Yes" and
        // has_requester null gives Requester with the requester approvers.
        if (parent.getPropertyValue("approval:need_copy") != null
                && YES.equals(parent.getPropertyValue("approval:need_copy")) && !YES.equals(
                        asset.getPropertyValue("approval:has_copy"))) {
            firstApproval.put("launchedApproval", "Copy");
            firstApproval.put("approver", parent.getPropertyValue("approval:copy_approvers"));
            return firstApproval;
        } else if (parent.getPropertyValue("approval:need_requester") != null
                && YES.equals(
                        parent.getPropertyValue("approval:need_requester")) && !YES.equals(
                                asset.getPropertyValue(
                                        "approval:has_requester"))) {
            firstApproval.put("launchedApproval", "Requester");
            firstApproval.put("approver", parent.getPropertyValue("approval:requester_approvers"));
            return firstApproval;
        } else if (parent.getPropertyValue("approval:need_utterance") != null
                && YES.equals(
                        parent.getPropertyValue(
                                "approval:need_utterance")) && !YES.equals(asset.getPropertyValue("approval:has_utterance"))) {
            firstApproval.put("launchedApproval", "Utterance");
            firstApproval.put("approver", parent.getPropertyValue("approval:utterance_approvers"));
            return firstApproval;
        } else if (parent.getPropertyValue("approval:need_legal") != null
                && YES.equals(parent.getPropertyValue("approval:need_legal")) && !YES.equals(
                        asset.getPropertyValue("approval:has_legal"))) {
            firstApproval.put("launchedApproval", "Legal");
            firstApproval.put("approver", parent.getPropertyValue("approval:legal_approvers"));
            return firstApproval;
        } else if (parent.getPropertyValue("approval:need_tm") != null
                && YES.equals(
                        parent.getPropertyValue("approval:need_tm")) && !YES.equals(asset.getPropertyValue("approval:has_tm"))) {
            firstApproval.put("launchedApproval", "TM");
            firstApproval.put("approver", parent.getPropertyValue("approval:tm_approvers"));
            return firstApproval;
        } else if (parent.getPropertyValue("approval:need_accessibility") != null
                && YES.equals(parent.getPropertyValue(
                        "approval:need_accessibility")) && !YES.equals(asset.getPropertyValue("approval:has_accessibility"))) {
            firstApproval.put("launchedApproval", "Accessibility Standards");
            firstApproval.put("approver", parent.getPropertyValue("approval:accessibility_approvers"));
            return firstApproval;
        } else if (parent.getPropertyValue("approval:need_retailer") != null
                && YES.equals(parent.getPropertyValue(
                        "approval:need_retailer")) && !YES.equals(asset.getPropertyValue("approval:has_retailer"))) {
            firstApproval.put("launchedApproval", "Retailer");
            firstApproval.put("approver", parent.getPropertyValue("approval:retailer_approvers"));
            return firstApproval;
        } else {
            // Reached when every need flag is unset or not "Yes", or when each stage that is
            // needed already shows "Yes" on the asset.
            return null;
        }
    }
}
