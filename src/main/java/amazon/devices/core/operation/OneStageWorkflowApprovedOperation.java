/*
 * Workflow operation run when one approval stage finishes. It marks every input document as having
 * passed the current approval, saving each one. It then picks the next required approval from the
 * project that owns the first document. The choice is written both to the context's
 * "WorkflowVariables" map and to the route's variable map, and the route model name is put into
 * the context. The context must hold "workflowInstanceId" and a "WorkflowVariables" map with
 * "launchedApproval". Approvals follow the fixed order Copy, Requester, Utterance, Legal, TM,
 * Accessibility Standards, Retailer.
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
import org.nuxeo.ecm.automation.core.Constants;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.platform.routing.core.impl.GraphRoute;

@Operation(id = OneStageWorkflowApprovedOperation.ID, category = Constants.CAT_WORKFLOW, label = "AMZD.OneStageWorkflowApprovedOperation", description = "Finish the approved workflow and prepare for the next one")
public class OneStageWorkflowApprovedOperation {

    public static final String ID = "AMZD.OneStageWorkflowApprovedOperation";

    private static final String WORKFLOW_NAME = "workflowName";

    private static final String YES="Yes";

    protected static final Log logger = LogFactory.getLog(OneStageWorkflowApprovedOperation.class);

    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    /**
     * Maps each approval name to the asset field that records it as passed; a new map is built on
     * each call.
     */
    private Map<String, String> initialMapping(){
        Map<String, String> mapping = new HashMap<String,String>();
        mapping.put("Copy", "approval:has_copy");
        mapping.put("Requester", "approval:has_requester");
        mapping.put("Utterance", "approval:has_utterance");
        mapping.put("Legal", "approval:has_legal");
        mapping.put("TM", "approval:has_tm");
        mapping.put("Accessibility Standards", "approval:has_accessibility");
        mapping.put("Retailer", "approval:has_retailer");
        return mapping;
    }

    @OperationMethod
    public void run(DocumentModelList docs) throws OperationException {

        String workflowInstanceId = (String) ctx.get("workflowInstanceId");
        // The workflow instance id from the context must name an existing document adapted to a
        // graph route.
        DocumentModel workflowInstance = session.getDocument(new IdRef(workflowInstanceId));
        GraphRoute graph = workflowInstance.getAdapter(GraphRoute.class);
        // setNext writes the chosen next approval into this map as well as into the context.
        Map<String,Serializable> vars = graph.getVariables();
        String currentLaunchedApproval  = (String) ((Map<String, Object>)ctx.get("WorkflowVariables")).get("launchedApproval");

        for(DocumentModel doc:docs){
            // Each document is marked and saved before the next approval is chosen.
            setHasApprovalToYes(doc, currentLaunchedApproval, session);
        }

        // Only the first document decides the next approval; an empty list makes docs.get(0) throw
        // IndexOutOfBoundsException.
        setNextLaunchedApproval(docs, currentLaunchedApproval, session, ctx, vars);

        // Exposes the route model name to later steps under the key "workflowName".
        ctx.put(WORKFLOW_NAME, graph.getModelName());

    }

    private void setNextLaunchedApproval(DocumentModelList docs, String currentLaunchedApproval, CoreSession session, OperationContext ctx, Map<String,Serializable> vars){

        DocumentModel asset = docs.get(0);

        // The parent project holds the approval:need_* flags that setNext reads.
        DocumentModel parent = AMZDUtils.getParentProject(asset, session);

        setNext(asset, parent, currentLaunchedApproval, ctx ,vars);
    }

    /**
     * Walks forward from the current approval: each block selects the next stage if the project
     * needs it and the asset has not passed it, and otherwise recurses with that stage's name. For
     * example, if the current stage is "Copy", need_requester is "No", and need_utterance is "Yes"
     * with has_utterance unset, the recursive call with "Requester" selects "Utterance". Later
     * blocks in the outer call test the unchanged argument, so none of them match. An unknown or
     * null name changes nothing.
     */
    private void setNext(DocumentModel asset, DocumentModel parent, String currentLaunchedApproval, OperationContext ctx, Map<String,Serializable> vars){

        /*If current approval is copy, then the next approval is requester if needed*/
        if("Copy".equals(currentLaunchedApproval)){
            // A stage counts as needed only if the project flag is exactly "Yes" and the asset's
            // has-field is not "Yes".
            if(parent.getPropertyValue("approval:need_requester")!=null && YES.equals(parent.getPropertyValue("approval:need_requester")) && !YES.equals(asset.getPropertyValue("approval:has_requester"))){
                ((Map<String, Object>)ctx.get("WorkflowVariables")).put("launchedApproval", "Requester");
                vars.put("launchedApproval","Requester");
                return;
            }else{
                setNext(asset, parent, "Requester", ctx, vars);
            }
        }

        /*If current approval is requester, then the next approval is utterance if needed*/
        if("Requester".equals(currentLaunchedApproval)){
            if(parent.getPropertyValue("approval:need_utterance")!=null && YES.equals(parent.getPropertyValue("approval:need_utterance")) && !YES.equals(asset.getPropertyValue("approval:has_utterance"))){
                ((Map<String, Object>)ctx.get("WorkflowVariables")).put("launchedApproval", "Utterance");
                vars.put("launchedApproval","Utterance");
                return;
            }else{
                setNext(asset, parent, "Utterance", ctx, vars);
            }
        }

        /*If current approval is utterance, then the next approval is legal if needed*/
        if("Utterance".equals(currentLaunchedApproval)){
            if(parent.getPropertyValue("approval:need_legal")!=null && YES.equals(parent.getPropertyValue("approval:need_legal")) && !YES.equals(asset.getPropertyValue("approval:has_legal"))){
                ((Map<String, Object>)ctx.get("WorkflowVariables")).put("launchedApproval", "Legal");
                vars.put("launchedApproval","Legal");
                return;
            }else{
                setNext(asset, parent, "Legal", ctx, vars);
            }
        }

        /*If current approval is legal, then the next approval is TM if needed*/
        if("Legal".equals(currentLaunchedApproval)){
            if(parent.getPropertyValue("approval:need_tm")!=null && YES.equals(parent.getPropertyValue("approval:need_tm")) && !YES.equals(asset.getPropertyValue("approval:has_tm"))){
                ((Map<String, Object>)ctx.get("WorkflowVariables")).put("launchedApproval", "TM");
                vars.put("launchedApproval","TM");
                return;
            }else{
                setNext(asset, parent, "TM", ctx, vars);
            }
        }

        /*If current approval is TM, then the next approval is Accessibility if needed*/
        if("TM".equals(currentLaunchedApproval)){
            if(parent.getPropertyValue("approval:need_accessibility")!=null && YES.equals(parent.getPropertyValue("approval:need_accessibility")) && !YES.equals(asset.getPropertyValue("approval:has_accessibility"))){
                ((Map<String, Object>)ctx.get("WorkflowVariables")).put("launchedApproval", "Accessibility Standards");
                vars.put("launchedApproval","Accessibility Standards");
                return;
            }else{
                setNext(asset, parent, "Accessibility Standards", ctx, vars);
            }
        }

        /*If current approval is Accessibility, then the next approval is Retailer if needed*/
        if("Accessibility Standards".equals(currentLaunchedApproval)){
            if(parent.getPropertyValue("approval:need_retailer")!=null && YES.equals(parent.getPropertyValue("approval:need_retailer")) && !YES.equals(asset.getPropertyValue("approval:has_retailer"))){
                ((Map<String, Object>)ctx.get("WorkflowVariables")).put("launchedApproval", "Retailer");
                vars.put("launchedApproval","Retailer");
                return;
            }else{
                setNext(asset, parent, "Retailer", ctx, vars);
            }
        }

        /*If current approval is Retailer, then set launchedApproval variable to null*/
        if("Retailer".equals(currentLaunchedApproval)){
            ((Map<String, Object>)ctx.get("WorkflowVariables")).put("launchedApproval", null);
            // After the final stage, both variable maps get null, which clears the pending
            // approval.
            vars.put("launchedApproval", null);
        }
    }

    /**
     * An approval name missing from the mapping leaves the document unchanged, but it is still
     * saved and the session is committed.
     */
    private void setHasApprovalToYes(DocumentModel doc, String launchedApproval, CoreSession session){
        if(initialMapping().get(launchedApproval)!=null){
            doc.setPropertyValue(initialMapping().get(launchedApproval), "Yes");
        }
        session.saveDocument(doc);
        session.save();
    }

}
