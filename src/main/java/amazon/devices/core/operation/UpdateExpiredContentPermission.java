/*
 * A Nuxeo Automation operation that, for each input document, grants view_noDownload to three
 * groups and Everything to administrators in the local ACL, blocks inherited permissions and saves
 * the document. The running user's name is recorded as creator on every added entry, and the ACP
 * is written back only when one of these steps changed it.
 */
package amazon.devices.core.operation;

import org.nuxeo.ecm.automation.core.Constants;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.collectors.DocumentModelCollector;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;

@Operation(id = UpdateExpiredContentPermission.ID, category = Constants.CAT_DOCUMENT, label = "AMZD.UpdateExpiredContentPermission", description = "Update expired content permission")
public class UpdateExpiredContentPermission {

    public static final String ID = "AMZD.UpdateExpiredContentPermission";

    @Context
    protected CoreSession session;

    /**
     * With this collector the operation also accepts a list of documents: run is called once per
     * document and the results are gathered into a list.
     */
    @OperationMethod(collector = DocumentModelCollector.class)
    public DocumentModel run(DocumentModel doc) {
        String creator = session.getPrincipal().getName();
        // A document without an ACP starts from an empty one.
        ACP acp = doc.getACP() != null ? doc.getACP() : new ACPImpl();
        // addACE reports whether the ACL changed, so the ORed flag stays false when every entry is
        // already present, as on a second run over the same document.
        boolean permissionChanged = acp.addACE("local", assignPermission("Amazon_NotCXLabs", "view_noDownload", creator));
        permissionChanged |= acp.addACE("local", assignPermission("Librarian", "view_noDownload", creator));
        permissionChanged |= acp.addACE("local", assignPermission("ADH_Manager", "view_noDownload", creator));
        permissionChanged |= acp.addACE("local", assignPermission("administrators", "Everything", creator));
        // setACP runs only when an entry or the block of inheritance was added; the save below
        // runs either way.
        permissionChanged |= acp.blockInheritance("local", creator);
        if (permissionChanged) {
            doc.setACP(acp, true);
        }
        session.saveDocument(doc);
        return doc;
    }

    private ACE assignPermission(String user, String permission, String creator) {
        return ACE.builder(user, permission).creator(creator).build();
    }
}
