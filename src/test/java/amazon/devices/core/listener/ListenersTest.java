/*
 * Drives the event listeners, either by firing named events or by creating and saving documents,
 * then checks the ACLs, moves, mails, records, groups, versions and index entries that result.
 * fire builds a document or plain event context carrying the given properties, fires the named
 * event and waits for async work, so each check sees the listener's result. local gives the text
 * of a document's local ACL. Mails are read from SendMail.OUTBOX and index writes from the
 * ElasticSearchService index map, both shared across calls, which is why some tests clear them
 * before a second round.
 */
package amazon.devices.core.listener;

import static amazon.devices.core.Fixture.commit;
import static amazon.devices.core.Fixture.create;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.devices.core.EventRecorder;
import amazon.devices.core.Fixture;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.nuxeo.ecm.automation.core.operations.notification.SendMail;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.platform.usermanager.NuxeoGroupImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.Host;
import org.nuxeo.runtime.api.Framework;

class ListenersTest {

    CoreSession session;

    @BeforeEach
    void start() {
        session = Fixture.start();
    }

    private void fire(String event, DocumentModel doc, Map<String, Serializable> properties) {
        // A null document gives a plain EventContext, used for events that concern no single
        // document, such as the expired-mail, batch-cleanup and user events.
        EventContext ctx = doc == null ? new EventContext(session, session.getPrincipal())
                : new DocumentEventContext(session, session.getPrincipal(), doc);
        // Listeners read their inputs, such as mail fields, document ids or a user id, from these
        // properties.
        ctx.setProperties(properties);
        Framework.getService(EventService.class).fireEvent(ctx.newEvent(event));
        // Waiting here lets asynchronous and post-commit listeners finish before the caller
        // asserts.
        commit();
    }

    private String local(DocumentModel doc) {
        ACL acl = session.getACP(doc.getRef()).getACL("local");
        // Returns an empty string when there is no local ACL, so the contains and equals checks
        // never meet a null.
        return acl == null ? "" : acl.toString();
    }

    @Test
    void archivedDocumentGetsTheExpiredContentGrants() {
        DocumentModel doc = create(session, "/default-domain", "a", "CreativeAsset");
        fire("documentArchived", doc, Map.of());
        // Archiving grants Librarian view without download, and the ACL ends with everything
        // denied to everyone, which stops permissions inherited from above.
        assertTrue(local(doc).contains("Librarian:view_noDownload:true"));
        assertTrue(local(doc).endsWith("Everyone:Everything:false]"));
    }

    @Test
    void expiredDocumentMovesIntoTheHubArchiveWithItsFolders() {
        // The hub and its internal and external containers are created with these fixed titles.
        // The archive container is not created by the test.
        DocumentModel hub = create(session, "/default-domain", "Amazon Device Hub", "AMZDeviceHubType");
        create(session, hub, "Amazon Device Hub Internal", "AMZDeviceHubType");
        DocumentModel external = create(session, hub, "Amazon Device Hub External", "AMZDeviceHubType");
        DocumentModel doc = create(session, create(session, external, "Shots", "SubFolder"), "a", "CreativeAsset");
        fire("documentExpired", doc, Map.of());
        DocumentModel moved = session.getDocument(doc.getRef());
        // The expired document moves into an archive container under the hub. It keeps the folder
        // it sat in below the external container, and the moved document gains a
        // view-without-download grant.
        assertEquals("/default-domain/Amazon Device Hub/Amazon Device Hub Archive/Shots/a", moved.getPathAsString());
        assertTrue(local(moved).contains("ADH_Manager:view_noDownload:true"));
    }

    @Test
    void expiredNotificationMailsAboutTheDocumentsFound() {
        Fixture.user("pm", "pm@example.com", "Program_Mgmt");
        DocumentModel doc = create(session, "/default-domain", "a", "CreativeAsset");
        Map<String, Serializable> mail = Map.of("from", "hub@example.com", "subject", "Expired", "message", "m");
        // Without an expiredDocs property no mail is sent.
        fire("documentExpiredNotify", null, mail);
        assertTrue(SendMail.OUTBOX.isEmpty());
        Map<String, Serializable> withDocs = new java.util.HashMap<>(mail);
        // The ids are comma separated. An id that does not exist is skipped, and the existing one
        // still produces a mail to the Program_Mgmt member with the given subject.
        withDocs.put("expiredDocs", doc.getId() + ",missing");
        fire("documentExpiredNotify", null, withDocs);
        assertEquals(List.of("pm@example.com"), SendMail.OUTBOX.get(0).get("to"));
        assertEquals("Expired", SendMail.OUTBOX.get(0).get("subject"));
    }

    @Test
    void blobDownloadIsRecordedWithItsDetails() {
        // The configured server URL is the base of the recorded document URL.
        Framework.getProperties().setProperty("nuxeo.url", "https://hub.example.com");
        create(session, "/default-domain", "DownloadRecords", "Folder");
        create(session, "/default-domain", "c", "Codename", "codename:device", "p1", "codename:market_name", "Echo");
        // The asset carries a blob, a related device that has a codename, and a retail asset type,
        // and each of these is expected on the record.
        DocumentModel doc = create(session, create(session, "/default-domain", "f", "Folder"), "a", "CreativeAsset", "file:content", Fixture.blob(1, "a.jpg"),
                "relations:product", new String[] { "p1" }, "amz:retailAssetTypes", new String[] { "Banner" });
        fire("BlobDownloaded", doc, Map.of());
        // The record is created in DownloadRecords under the downloaded document's name.
        DocumentModel record = session.getDocument(new PathRef("/default-domain/DownloadRecords/a"));
        assertEquals(doc.getId(), record.getPropertyValue("downloadrecord:downloaded_doc_id"));
        // The downloader is the firing session's user, here the system account.
        assertEquals("system", record.getPropertyValue("downloadrecord:downloader"));
        assertEquals("a.jpg", ((org.nuxeo.ecm.core.api.Blob) record.getPropertyValue("file:content")).getFilename());
        assertArrayEquals(new String[] { "Echo" }, (String[]) record.getPropertyValue("downloadrecord:marketing_names"));
        assertArrayEquals(new String[] { "Banner" }, (String[]) record.getPropertyValue("downloadrecord:retail_asset_types"));
        // The URL is the base, then the browse route, then the document's path without its leading
        // slash.
        assertEquals("https://hub.example.com/ui/#!/browse/default-domain/f/a", record.getPropertyValue("downloadrecord:downloaded_doc_url"));
        assertTrue(record.getPropertyValue("downloadrecord:event_date") instanceof java.util.Calendar);
    }

    @Test
    void codenameAndProductChangesReindexTheRelatedDocuments() {
        DocumentModel product = create(session, "/default-domain", "Echo", "Product");
        DocumentModel folder = create(session, "/default-domain", "f", "Folder");
        DocumentModel related = create(session, folder, "a", "CreativeAsset", "relations:product",
                new String[] { product.getId() });
        DocumentModel other = create(session, folder, "b", "CreativeAsset");
        commit();
        // The map holds each indexed document's JSON by id. Creating the product, folder and
        // assets alone leaves it empty.
        Map<String, String> index = Framework.getService(ElasticSearchService.class).getIndex();
        assertTrue(index.isEmpty());
        // Creating a codename for the product reindexes only the asset related to that product.
        create(session, "/default-domain", "c", "Codename", "codename:device", product.getId());
        commit();
        assertEquals(List.of(related.getId()), List.copyOf(index.keySet()));
        index.clear();
        // Saving the product again reindexes the related asset but not the unrelated one.
        session.saveDocument(session.getDocument(product.getRef()));
        commit();
        assertTrue(index.containsKey(related.getId()));
        assertFalse(index.containsKey(other.getId()));
    }

    @Test
    void accessControlledCodenameRebuildsTheDevicesCodenameAcl() {
        DocumentModel product = create(session, "/default-domain", "Echo", "Product");
        // The codename that counts for access control sits in this folder chain.
        DocumentModel folder = create(session, create(session, create(session, "/default-domain", "Device Management",
                "Folder"), "Codenames", "Folder"), "Access Controlled", "Folder");
        DocumentModel codename = create(session, folder, "c", "Codename", "codename:device", product.getId(),
                "codename:user_access", new String[] { "ann", "retail" });
        DocumentModel open = create(session, "/default-domain", "d", "Codename", "codename:device", product.getId(),
                "codename:user_access", new String[] { "bob" });
        // Neither creating the controlled codename nor saving the codename outside that folder
        // gives the product an ACP; the product has one only after the later modification.
        session.saveDocument(session.getDocument(open.getRef()));
        commit();
        assertNull(session.getACP(product.getRef()));
        codename.setPropertyValue("codename:user_access", new String[] { "ann" });
        session.saveDocument(codename);
        commit();
        // The ACL named codename is built from the current user list, so the removed group is gone
        // and the remaining user gets view without download.
        assertEquals("[ann:view_noDownload:true]", session.getACP(product.getRef()).getACL("codename").toString());
    }

    @ParameterizedTest
    @ValueSource(strings = { "ProductionCreativeContent", "CreativeContent", "ThreeDCreativeContent",
            "RetailExperienceContentCreation" })
    void createdProjectGetsItsGroupAndGrants(String type) {
        // The title contains a space, and the expected group name has an underscore in its place.
        DocumentModel project = create(session, "/default-domain", "Spring Launch", type);
        commit();
        UserManager users = Framework.getService(UserManager.class);
        // The project's group is placed in a parent group.
        assertTrue(users.getParentGroups("Spring_Launch").contains("CXLabs_Consumer"));
        // There are four grants to the project group, in order: view without download, download,
        // edit and create contents.
        assertEquals("[Spring_Launch:view_noDownload:true, Spring_Launch:Download:true, Spring_Launch:Edit:true, "
                + "Spring_Launch:CreateContents:true]", local(project));
        // A second project with the same title elsewhere reuses the group, adds no second
        // membership in the parent group, and gets the same grants.
        DocumentModel again = create(session, create(session, "/default-domain", "Other", "Folder"), "Spring Launch", type);
        commit();
        assertEquals(1, users.getParentGroups("Spring_Launch").stream().filter("CXLabs_Consumer"::equals).count());
        assertEquals(local(project), local(again));
    }

    @Test
    void newAssetModelInheritsTheProjectsApprovalFields() {
        DocumentModel project = create(session, "/default-domain", "Launch", "CreativeContent", "approval:need_copy", "Yes",
                "approval:copy_approvers", new String[] { "cathy" });
        DocumentModel folder = create(session, project, "Shots", "SubFolder");
        // createDocumentModel alone fills the approval fields from the project, before anything is
        // saved.
        DocumentModel asset = session.createDocumentModel(folder.getPathAsString(), "a", "CreativeAsset");
        assertEquals("Yes", asset.getPropertyValue("approval:need_copy"));
        assertArrayEquals(new String[] { "cathy" }, (String[]) asset.getPropertyValue("approval:copy_approvers"));
        // A Planning folder also leads up to the project, so its assets inherit too.
        DocumentModel planned = session.createDocumentModel(create(session, project, "Plan", "Planning").getPathAsString(),
                "b", "DeviceAsset");
        assertEquals("Yes", planned.getPropertyValue("approval:need_copy"));
        // A folder model inherits no title, and a SubFolder outside any project passes nothing to
        // its assets.
        assertNull(session.createDocumentModel(folder.getPathAsString(), "s", "SubFolder").getPropertyValue("dc:title"));
        DocumentModel loose = create(session, "/default-domain", "Loose", "SubFolder");
        assertNull(session.createDocumentModel(loose.getPathAsString(), "c", "CreativeAsset").getPropertyValue("approval:need_copy"));
    }

    @Test
    void trashedBatchesAreDeleted() {
        DocumentModel trashed = create(session, "/default-domain", "old", "Batch");
        DocumentModel live = create(session, "/default-domain", "new", "Batch");
        // The transition moves the batch to the trash, and the event should remove only trashed
        // batches.
        trashed.followTransition("delete");
        fire("deleteTrashedBatch", null, Map.of());
        assertFalse(session.exists(trashed.getRef()));
        assertTrue(session.exists(live.getRef()));
    }

    @Test
    void fixtureKeepsOneGrantedUserAccessFolderPerParticipant() {
        DocumentModel acme = create(session, "/default-domain", "Acme", "Folder");
        // One participant user has an email and the other has none, and both sit under the same
        // company folder.
        DocumentModel ann = create(session, acme, "ann", "UserAccess", "userAccess:email", "ann@acme.com");
        DocumentModel nobody = create(session, acme, "nobody", "UserAccess");
        DocumentModel globex = create(session, "/default-domain", "Globex", "Folder");
        DocumentModel project = create(session, "/default-domain", "Retail", "RetailExperienceContentCreation");
        // Two participant rows name the same company, each with a different user.
        DocumentModel fixture = create(session, project, "Shelf", "Fixture", "fixture:participants", (Serializable) List.of(
                Map.of("company", acme.getId(), "role_users", new String[] { ann.getId() }),
                Map.of("company", acme.getId(), "role_users", new String[] { nobody.getId() })));
        // A folder for the company exists before the commit, and afterwards it is still the only
        // UserAccessFolder.
        create(session, fixture, "acme-1", "UserAccessFolder", "dc:title", "Acme");
        commit();
        // Only one folder exists for the company, not one per participant row.
        assertEquals(1, session.getChildren(fixture.getRef(), "UserAccessFolder").size());
        DocumentModel folder = session.getChild(fixture.getRef(), "acme-1");
        assertEquals("UserAccessFolder", folder.getType());
        // Grants go to the participant's email address. The participant without an email gets
        // none.
        assertEquals("[ann@acme.com:view_noDownload:true, ann@acme.com:Download:true, ann@acme.com:Edit:true, "
                + "ann@acme.com:CreateContents:true]", local(folder));
        // Replacing the participants with another company that has no users leaves a single folder
        // titled after that company, and the old one is gone.
        fixture.setPropertyValue("fixture:participants", (Serializable) List.of(Map.of("company", globex.getId())));
        session.saveDocument(fixture);
        commit();
        assertEquals(List.of("Globex"), session.getChildren(fixture.getRef(), "UserAccessFolder").stream()
                .map(DocumentModel::getTitle).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void portalConfigurationDocumentsGetTheDefaultGroupGrants() {
        for (String type : List.of("LaunchCollection", "BrandLink", "SplashConfig")) {
            // Each document is named after its own type.
            DocumentModel doc = create(session, "/default-domain", type, type);
            commit();
            ACL acl = session.getACP(doc.getRef()).getACL("local");
            // The local ACL has eleven entries. The ninth grants Librarian everything, and the
            // entries are created by the system user.
            assertEquals(11, acl.size());
            assertEquals("Librarian:Everything:true", acl.get(8).toString());
            assertEquals("system", acl.get(0).getCreator());
        }
        DocumentModel other = create(session, "/default-domain", "f", "Folder");
        commit();
        // A document of any other type gets no ACP at all.
        assertNull(session.getACP(other.getRef()));
    }

    @Test
    void modifiedProjectPassesItsApprovalFieldsToItsAssetsAndReindexesThem() {
        DocumentModel project = create(session, "/default-domain", "Launch", "CreativeContent");
        DocumentModel folder = create(session, project, "Shots", "SubFolder");
        DocumentModel deep = create(session, folder, "a", "CreativeAsset");
        // This asset sits directly under the project and has its own need_tm value of No.
        DocumentModel top = create(session, project, "b", "DeviceAsset", "approval:need_tm", "No");
        commit();
        project = session.getDocument(project.getRef());
        project.setPropertyValue("approval:need_tm", "Yes");
        project.setPropertyValue("approval:tm_approvers", new String[] { "tom" });
        // A plain folder and a project with no approval values are saved too, but the checks below
        // look only at the first project's assets.
        session.saveDocument(session.getDocument(create(session, "/default-domain", "Plain", "Folder").getRef()));
        session.saveDocument(session.getDocument(create(session, "/default-domain", "Empty", "CreativeContent").getRef()));
        session.saveDocument(project);
        commit();
        // The deep asset ends with Yes, and the direct child ends with the new approvers.
        assertEquals("Yes", session.getDocument(deep.getRef()).getPropertyValue("approval:need_tm"));
        assertArrayEquals(new String[] { "tom" }, (String[]) session.getDocument(top.getRef()).getPropertyValue("approval:tm_approvers"));
        // The folder and both assets are reindexed after the project changes.
        assertTrue(Framework.getService(ElasticSearchService.class).getIndex().keySet()
                .containsAll(List.of(folder.getId(), deep.getId(), top.getId())));
    }

    @Test
    void samlUserJoinsItsGroupsAndTheLibrariansAndSsoManagersAreMailed() {
        UserManager users = Framework.getService(UserManager.class);
        users.createGroup(new NuxeoGroupImpl("Librarian").getModel());
        users.createGroup(new NuxeoGroupImpl("SSO_Mgmt").getModel());
        Fixture.user("lib1", "lib1@example.com", "Librarian");
        Fixture.user("lib2", "lib2@example.com", "Librarian");
        Fixture.user("sso", "sso@example.com", "SSO_Mgmt");
        // A user who is not from SAML and already has a group.
        Fixture.user("old", null, "staff");
        DocumentModel saml = users.getBareUserModel();
        saml.setPropertyValue("user:username", "new");
        // The SAML method marks this user for the listener's group and mail handling.
        saml.setPropertyValue("user:ssoMethod", "SAML");
        saml.setPropertyValue("user:groups", new String[] { "staff" });
        users.createUser(saml);
        Framework.getProperties().setProperty("mail.from", "hub@example.com");
        // Only the SAML user is changed: the other user keeps its groups, while the new user's
        // groups become members and Internal_Amazon.
        fire("user_created", null, Map.of("id", "old"));
        fire("user_created", null, Map.of("id", "new"));
        assertEquals(List.of("staff"), users.getPrincipal("old").getGroups());
        assertEquals(List.of("members", "Internal_Amazon"), users.getPrincipal("new").getGroups());
        // Two mails are sent: the first goes to every librarian in bcc, and the second goes to the
        // SSO managers from the configured mail.from.
        assertEquals(2, SendMail.OUTBOX.size());
        assertEquals(List.of("lib1@example.com", "lib2@example.com"), SendMail.OUTBOX.get(0).get("bcc"));
        assertEquals(List.of("sso@example.com"), SendMail.OUTBOX.get(1).get("to"));
        assertEquals("hub@example.com", SendMail.OUTBOX.get(1).get("from"));
        // The message ends with the user name followed by empty parentheses.
        assertTrue(((String) SendMail.OUTBOX.get(1).get("message")).endsWith("<p>new ()</p>\n"));

        SendMail.OUTBOX.clear();
        // Deploys the recorder contribution so the test can see which event names are fired.
        Host.deploy("event-recorder-contrib.xml");
        EventRecorder.EVENTS.clear();
        // With the testing property set, each mail is expected as a dummySendMailEvent instead of
        // a real send, so the outbox stays empty.
        Framework.getProperties().setProperty("org.nuxeo.runtime.testing", "true");
        fire("user_created", null, Map.of("id", "new"));
        assertEquals(List.of("dummySendMailEvent", "dummySendMailEvent"), EventRecorder.EVENTS);
        assertTrue(SendMail.OUTBOX.isEmpty());
    }

    @Test
    void versionableDocumentsGetAMinorVersionWhenCreatedEmptyOrCopied() {
        // A document created without content ends at version 0.1, while one created with a blob
        // stays at 0.0.
        DocumentModel empty = create(session, "/default-domain", "a", "CreativeAsset");
        DocumentModel full = create(session, "/default-domain", "b", "CreativeAsset", "file:content", Fixture.blob(1, "b.jpg"));
        commit();
        assertEquals("0.1", session.getDocument(empty.getRef()).getVersionLabel());
        assertEquals("0.0", session.getDocument(full.getRef()).getVersionLabel());
        // A copy event on the document with content also raises it to 0.1. Two versions then
        // exist, one for each document that got a minor version.
        fire("documentCreatedByCopy", session.getDocument(full.getRef()), Map.of());
        assertEquals("0.1", session.getDocument(full.getRef()).getVersionLabel());
        assertEquals(2, session.query("SELECT * FROM CreativeAsset WHERE ecm:isVersion = 1").size());
    }
}
