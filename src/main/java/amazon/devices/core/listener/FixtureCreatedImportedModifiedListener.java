/*
 * After commit, brings each Fixture document's UserAccessFolder children in line with the
 * companies in its fixture:participants list. The target is one folder per company, titled with
 * the company's title. Folders whose title matches no company are removed, matching ones are
 * reused, and missing ones are created directly under the fixture. Each kept folder then gets a
 * freshly built ACP that grants the company's role users four permissions. The participants list
 * is read twice: once to find the companies, then once per company to collect its role users. User
 * names come from each role user document's userAccess:email property.
 */
package amazon.devices.core.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;

public class FixtureCreatedImportedModifiedListener implements PostCommitEventListener {

    @Override
    public void handleEvent(EventBundle eventBundle) {
        // A null bundle is ignored; otherwise, events whose context is not a document context are
        // dropped before the type check.
        if (eventBundle == null) {
            return;
        }

        // Each Fixture source document in the bundle is synced on its own, through the session it
        // is bound to.
        StreamSupport.stream(eventBundle.spliterator(), false).map(Event::getContext)
                .filter(DocumentEventContext.class::isInstance).map(DocumentEventContext.class::cast)
                .map(DocumentEventContext::getSourceDocument).filter(doc -> "Fixture".equals(doc.getType()))
                .forEach(FixtureCreatedImportedModifiedListener::syncUserAccessFolders);
    }

    @SuppressWarnings("unchecked")
    private static void syncUserAccessFolders(DocumentModel doc) {
        // Each participant entry is a map whose company value is a document id string and whose
        // role_users value is a String array.
        List<Map<String, Object>> participants = (List<Map<String, Object>>) doc.getPropertyValue("fixture:participants");
        // With no participants value, the method returns before touching any folders, so existing
        // UserAccessFolders stay as they are.
        if (participants == null) {
            return;
        }

        // Get the new company list
        CoreSession session = doc.getCoreSession();
        // Null participant entries and entries without a company are skipped. Each company value
        // is used once, as a document id.
        List<DocumentModel> newCompanyList = participants.stream()
                .filter(Objects::nonNull)
                .map(participant -> participant.get("company"))
                .filter(Objects::nonNull)
                .map(String.class::cast)
                .distinct()
                .map(companyId -> session.getDocument(new IdRef(companyId)))
                .collect(Collectors.toList());

        // Remove the existing folders which are not in the company list
        Map<String, DocumentModel> existingUserAccessFolders = new HashMap<>();
        // Folders are matched by title, not by id. For example, if the companies are titled A and
        // B, an existing folder titled A is reused and one titled C is removed.
        List<String> newFolderNameList = newCompanyList.stream()
                .map(DocumentModel::getTitle)
                .collect(Collectors.toList());
        // Only children of type UserAccessFolder are considered. If two of them share a title, the
        // map keeps the last one seen and neither is removed.
        for (DocumentModel userAccessFolder : session.getChildren(doc.getRef(), "UserAccessFolder")) {
            String userAccessFolderName = userAccessFolder.getTitle();
            if (newFolderNameList.contains(userAccessFolderName)) {
                existingUserAccessFolders.put(userAccessFolderName, userAccessFolder);
            } else {
                session.removeDocument(userAccessFolder.getRef());
            }
        }

        // Check and update the access folders
        for (DocumentModel company : newCompanyList) {
            String userAccessFolderName = company.getTitle();
            DocumentModel userAccessFolder;
            if (existingUserAccessFolders.containsKey(userAccessFolderName)) {
                // If it exists, reuse the folder matched by title
                userAccessFolder = existingUserAccessFolders.get(userAccessFolderName);
            } else {
                // Create the UserAccessFolder with the company name
                userAccessFolder = session.createDocumentModel(doc.getPathAsString(), userAccessFolderName, "UserAccessFolder");
                userAccessFolder.setPropertyValue("dc:title", userAccessFolderName);
                // createDocument returns the stored model, and that returned model is the one
                // whose ACP is then set.
                userAccessFolder = session.createDocument(userAccessFolder);
            }

            // This runs for reused and newly created folders alike, so permissions are rebuilt on
            // every sync.
            updateUserAccessFolderSecurity(session, doc, company, userAccessFolder);
        }

    }

    /**
     * Update the folder permission for participants, based on the mapping between company and roles_users
     */
    @SuppressWarnings("unchecked")
    private static void updateUserAccessFolderSecurity(CoreSession session, DocumentModel doc, DocumentModel company, DocumentModel userAccessFolder) {
        // A list with a contains check keeps each user id once, in first-seen order across all
        // participants of this company.
        List<String> roleUserIdList = new ArrayList<>();
        List<Map<String, Object>> participants = (List<Map<String, Object>>) doc.getPropertyValue("fixture:participants");
        for (Map<String, Object> participant : participants) {
            // Get user id list for the mapped company
            if (company.getId().equals(participant.get("company"))) {
                String[] role_users = (String[]) participant.get("role_users");
                if (role_users != null) {
                    for (String role_user : role_users) {
                        if (!roleUserIdList.contains(role_user)) {
                            roleUserIdList.add(role_user);
                        }
                    }
                }
            }
        }

        // Because the ACP is built from a new ACPImpl and set with overwrite on, users no longer
        // listed for the company lose their grants on the folder.
        ACP acp = new ACPImpl();
        for (String roleUserId : roleUserIdList) {
            // Each role user id is treated as a document id, and that document's email becomes the
            // ACE principal.
            DocumentModel userDoc = session.getDocument(new IdRef(roleUserId));
            String userName = getUserName(userDoc);
            // A user whose email is blank or unreadable is skipped. If every user is skipped, an
            // empty ACP is set on the folder.
            if (StringUtils.isNotBlank(userName)) {
                acp.addACE(ACL.LOCAL_ACL,
                        ACE.builder(userName, "view_noDownload").build());
                acp.addACE(ACL.LOCAL_ACL,
                        ACE.builder(userName, "Download").build());
                acp.addACE(ACL.LOCAL_ACL,
                        ACE.builder(userName, "Edit").build());
                acp.addACE(ACL.LOCAL_ACL,
                        ACE.builder(userName, "CreateContents").build());
            }
        }
        userAccessFolder.setACP(acp, true);
    }

    private static String getUserName(DocumentModel roleUserDoc) {
        // Any exception while reading the property yields null, which the caller treats as a blank
        // name.
        try {
            return (String) roleUserDoc.getPropertyValue("userAccess:email");
        } catch (Exception e) {
            return null;
        }
    }
}
