/*
 * Distributes each input document into up to three fixed sections under /default-domain/Approved
 * Content, one for each approval:distribute_* flag equal to "Yes". Missing targets are created on
 * demand: the section itself, a year folder titled like the document's Year ancestor, and copies
 * of the folders between the document and its project. The version proxy produced by publishing is
 * removed, and a proxy of the live document is placed in the target instead. The input is returned
 * unchanged.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;
import amazon.devices.core.common.Constant;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.Constants;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PathRef;

@Operation(id = OneStageWorkflowDistributionOperation.ID, category = Constants.CAT_WORKFLOW, label = "AMZD.OneStageWorkflowDistributionOperation", description = "Publish assets to different sections based on approval schema fields value")
public class OneStageWorkflowDistributionOperation {
    public static final String ID = "AMZD.OneStageWorkflowDistributionOperation";
    protected static final Log logger = LogFactory.getLog(OneStageWorkflowDistributionOperation.class);
    private static final String YES="Yes";

    @Context
    protected CoreSession session;

    @OperationMethod
    public DocumentModelList run(DocumentModelList docs) throws OperationException {
        // Documents are handled in order; an exception stops the loop for the rest.
        for(DocumentModel doc: docs){
            run(doc);
        }
        return docs;
    }

    @OperationMethod
    public DocumentModel run(DocumentModel doc) throws OperationException {
        // Only the exact string "Yes" triggers publishing; each flag is checked on its own, so one
        // document can land in several sections.
        if(YES.equals(doc.getPropertyValue("approval:distribute_ADH"))){
            publishAssetToSection(doc, "/default-domain/Approved Content/Amazon Device Hub Staging",true);
        }

        if(YES.equals(doc.getPropertyValue("approval:distribute_selects"))){
            publishAssetToSection(doc, "/default-domain/Approved Content/Production Approved", true);
        }
        if(YES.equals(doc.getPropertyValue("approval:distribute_CXLabs"))){
            publishAssetToSection(doc, "/default-domain/Approved Content/CXLabs Content Library", true);
        }
        return doc;
    }

    private void publishAssetToSection(DocumentModel doc, String sectionPath, boolean yearRequired){

        if(!session.exists(new PathRef(sectionPath))){
            // The section is named after the last path segment; for example ".../Production
            // Approved" yields a Section called "Production Approved".
            DocumentModel section = session.createDocumentModel("/default-domain/Approved Content", sectionPath.substring(sectionPath.lastIndexOf('/')+1), "Section");
            section = session.createDocument(section);
            session.save();
        }

        if(yearRequired){

            DocumentModel sectionYear;

            // The Year ancestor's title names the year folder; with no Year ancestor, the mirrored
            // folders are built directly under the section.
            DocumentModel yearDoc = AMZDUtils.getParent(doc, "Year", session);

            if(yearDoc!=null){
                String year = yearDoc.getTitle();

                // For section "/S" and year title "Y", the folder checked and created is "/S/Y",
                // of type Year.
                if(!session.exists(new PathRef(sectionPath.concat("/").concat(year)))){
                    sectionYear = session.createDocumentModel(sectionPath, year, "Year");
                    sectionYear= session.createDocument(sectionYear);
                    session.save();
                }else{
                    sectionYear = session.getDocument(new PathRef(sectionPath.concat("/").concat(year)));
                }
                // Later steps now build under the year folder instead of the section.
                sectionPath = sectionYear.getPathAsString();
            }

        }

        // Returns the nearest project-type ancestor and makes sure every mirrored folder between
        // it and the document exists.
        DocumentModel parent = getParentAndCreateParentDocumentIfNotExist(doc,sectionPath);

        // For a document at /p/A/B/doc with project /p, the cut from "/p"'s length to the last
        // slash gives "/A/B", so the target is sectionPath + "/A/B".
        String sectionTargetPath = sectionPath.concat(doc.getPathAsString().substring(parent.getPathAsString().length(),doc.getPathAsString().lastIndexOf("/")));

        DocumentModel publishTarget = session.getDocument(new PathRef(sectionTargetPath));

        // Publishing with overwrite creates a version proxy, which is removed at once; the next
        // lines create a proxy of the live working copy in its place.
        DocumentModel proxy = session.publishDocument(doc,publishTarget,true);
        session.removeDocument(proxy.getRef());

        DocumentModel liveDocument = session.getWorkingCopy(doc.getRef());
        session.createProxy(liveDocument.getRef(), publishTarget.getRef());

    }


    /**
     * Climbs parent by parent until a type in PROJECT_TYPES is reached. As the calls return, each
     * level's path relative to the project is mirrored under sectionPath with the same name and
     * type. For /p/A/B/doc, "A" is created before "A/B", so each parent exists before its child.
     */
    private DocumentModel getParentAndCreateParentDocumentIfNotExist(DocumentModel doc,String sectionPath) {
        DocumentModel parent = session.getParentDocument(doc.getRef());
        String parentType = parent.getType();
        String parentName = parent.getName();
        String parentPath = parent.getPathAsString();
        if (!Constant.DOCTYPE.PROJECT_TYPES.contains(parent.getType())) {
            parent = getParentAndCreateParentDocumentIfNotExist(parent,sectionPath);
        }
        // The path is cut by the project's path length, because the recursive call has replaced
        // parent with the project.
        String sectionParent=sectionPath.concat(parentPath.substring(parent.getPathAsString().length()));
        if (!session.exists(new PathRef(sectionParent))) {
            DocumentModel sectionParentDoc = session.createDocumentModel(sectionParent.substring(0,sectionParent.lastIndexOf("/")), parentName, parentType);
            sectionParentDoc = session.createDocument(sectionParentDoc);
            session.save();
        }
        return parent;
    }

}
