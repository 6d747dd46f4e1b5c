/*
 * Moves the input document into a folder under targetFolder that mirrors where its parent sits
 * relative to sourceFolder. AMZDUtils.ReplicateFolder returns that folder. The two run forms do
 * the same work, one from a model and one from a reference. A null result from ReplicateFolder is
 * logged, and null is returned without moving anything.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.Constants;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.collectors.DocumentModelCollector;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;

/**
 * Provides operation to move documents. The operation has two arguments source/target folder. The folder structure
 * below the source folder is replicated under the target folder.
 * 
 */
@Operation(id = MoveDocument.ID, category = Constants.CAT_DOCUMENT, label = "Move", description = "Move the input document into the target folder and replicate the folder structure")
public class MoveDocument {

  public static final String ID = "AMZD.Move";
  protected static final Log log = LogFactory.getLog(MoveDocument.class);

  @Context
  protected CoreSession session;

  @Param(name = "sourceFolder")
  protected DocumentRef sourceFolder;

  @Param(name = "targetFolder")
  protected DocumentRef targetFolder;


  /**
   * With the collector, a list input is passed through this method one element at a time, and the
   * results are gathered into a DocumentModelList.
   */
  @OperationMethod(collector = DocumentModelCollector.class)
  public DocumentModel run(DocumentModel doc) {
	  
    // The replication is given the parent reference, the source folder's path as a string, and the
    // target reference.
    DocumentModel targetDoc = AMZDUtils.ReplicateFolder(doc.getParentRef(), session.getDocument(sourceFolder).getPathAsString(), targetFolder, session);

    if(targetDoc==null) {
    	log.error("Invalid Target Folder" );
    	return null;
    }else {
  	  // The moved document keeps its current name in the new folder.
  	  return session.move(doc.getRef(), targetDoc.getRef(), doc.getName());  
    }
  }

  @OperationMethod(collector = DocumentModelCollector.class)
  public DocumentModel run(DocumentRef ref) {
	  
    // The document is read from its reference here and again for its name at the move below.
    DocumentModel targetDoc = AMZDUtils.ReplicateFolder(session.getDocument(ref).getParentRef(), session.getDocument(sourceFolder).getPathAsString(), targetFolder, session);

    if(targetDoc==null) {
    	log.error("Invalid Target Folder" );
    	return null;
    }else {
  	  return session.move(ref, targetDoc.getRef(), session.getDocument(ref).getName());  
    }
    
  }
  
}
