/*
 * Checks the lookup, collection, move, permission, metadata and size operations against small
 * document trees built per test. Each test starts from a CreativeContent project named Launch with
 * relations:product p1, adds folders, assets and other typed documents below it or under
 * /default-domain, runs one operation by id through Fixture.run, and asserts on the returned
 * document, list, set, count or string, or on the stored ACL and properties. Returned lists are
 * compared by sorted title through titles, so the order the operations return is not asserted
 * there.
 */
package amazon.devices.core.operation;

import static amazon.devices.core.Fixture.create;
import static amazon.devices.core.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.devices.core.Fixture;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;

class LookupOperationsTest {

    CoreSession session;

    DocumentModel project;

    @BeforeEach
    void start() {
        session = Fixture.start();
        project = create(session, "/default-domain", "Launch", "CreativeContent", "relations:product",
                new String[] { "p1" });
    }

    /**
     * Sorts titles so assertions ignore the order the operation returns documents in.
     */
    private static List<String> titles(List<DocumentModel> docs) {
        return docs.stream().map(DocumentModel::getTitle).sorted().collect(Collectors.toList());
    }

    @Test
    void getParentProjectFindsTheProjectAboveSubFoldersAndNullElsewhere() throws Exception {
        // Two nested SubFolders sit between the project and the asset; the lookup is expected to
        // climb through both.
        DocumentModel inner = create(session, create(session, project, "A", "SubFolder"), "B", "SubFolder");
        DocumentModel asset = create(session, inner, "asset", "CreativeAsset");
        assertEquals(project.getId(), ((DocumentModel) run(session, asset, "Repository.GetParentProject")).getId());
        // An asset under a plain Folder has no project above it, and the project itself yields
        // null rather than itself.
        DocumentModel loose = create(session, create(session, "/default-domain", "Misc", "Folder"), "x", "CreativeAsset");
        assertNull(run(session, loose, "Repository.GetParentProject"));
        assertNull(run(session, project, "Repository.GetParentProject"));
    }

    @Test
    void companiesAndRoleUsersAreListedByAccessTypeAndCompany() throws Exception {
        DocumentModel users = create(session, "/default-domain", "External User Management", "Folder");
        DocumentModel agencies = create(session, users, "Agency Users", "Folder");
        create(session, users, "Vendor Users", "Folder");
        DocumentModel company = create(session, agencies, "Acme", "Folder");
        create(session, company, "ann", "UserAccess");
        // agency maps to the Agency Users folder, whose one company Acme is listed; vendor maps to
        // the empty Vendor Users folder.
        assertEquals(List.of("Acme"), titles((DocumentModelList) run(session, null,
                "Repository.GetCompaniesByUserAccessType", "userAccessTypeId", "agency")));
        assertTrue(((DocumentModelList) run(session, null, "Repository.GetCompaniesByUserAccessType",
                "userAccessTypeId", "vendor")).isEmpty());
        // A blank id gives an empty list while an unknown id throws an OperationException.
        assertTrue(((DocumentModelList) run(session, null, "Repository.GetCompaniesByUserAccessType",
                "userAccessTypeId", " ")).isEmpty());
        assertThrows(OperationException.class, () -> run(session, null, "Repository.GetCompaniesByUserAccessType",
                "userAccessTypeId", "other"));
        // Lists the UserAccess documents inside the company folder; an empty companyId gives an
        // empty list instead of an error.
        assertEquals(List.of("ann"), titles((DocumentModelList) run(session, null,
                "Repository.GetRoleUsersByCompany", "companyId", company.getId())));
        assertTrue(((DocumentModelList) run(session, null, "Repository.GetRoleUsersByCompany", "companyId", ""))
                .isEmpty());
    }

    @Test
    void userAccessFolderOfAFixtureIsFoundByTheCompanyName() throws Exception {
        DocumentModel company = create(session, "/default-domain", "Acme", "Folder");
        DocumentModel fixture = create(session, project, "Shelf", "Fixture");
        // The folder is named acme, differing only in case from the company title Acme, and is
        // expected to match.
        DocumentModel folder = create(session, fixture, "acme", "UserAccessFolder");
        String op = "Repository.GetUserAccessFolderByFixtureParticipant";
        assertEquals(folder.getId(), ((DocumentModel) run(session, null, op, "fixtureId", fixture.getId(),
                "companyId", company.getId())).getId());
        DocumentModel other = create(session, "/default-domain", "Other", "Folder");
        // A company with no matching folder, or an empty fixtureId, gives null.
        assertNull(run(session, null, op, "fixtureId", fixture.getId(), "companyId", other.getId()));
        assertNull(run(session, null, op, "fixtureId", "", "companyId", company.getId()));
    }

    @Test
    void devicesAreMergedUpThroughSubFolderAndFixture() throws Exception {
        // Products p2 on the Fixture and p3 on the SubFolder are merged with p1 from the project
        // into one set.
        DocumentModel fixture = create(session, "/default-domain/Launch", "Shelf", "Fixture", "relations:product",
                new String[] { "p2" });
        DocumentModel folder = create(session, fixture, "Shots", "SubFolder", "relations:product", new String[] { "p3" });
        assertEquals(Set.of("p1", "p2", "p3"), run(session, folder, "AMZD.GetDevicesFromRelations"));
    }

    @Test
    void documentsAreAddedToThePortalsCollectionAndListedByPage() throws Exception {
        DocumentModel first = create(session, "/default-domain", "First", "Collection");
        DocumentModel second = create(session, "/default-domain", "Second", "Collection");
        // The portal points to the First collection by id, so adds through it land in First.
        DocumentModel portal = create(session, "/default-domain", "Portal", "LaunchCollection",
                "launchcollection:collection", first.getId());
        DocumentModel a = create(session, project, "a", "CreativeAsset");
        DocumentModel b = create(session, project, "b", "CreativeAsset");
        DocumentModel c = create(session, project, "c", "CreativeAsset");
        String op = "AMZD.AddToPortalCollection";
        run(session, a, op, "targetPortalCollection", portal.getId(), "collectionType", "launchcollection");
        run(session, Fixture.list(b), op, "targetPortalCollection", portal.getId(), "collectionType", "launchcollection");
        // Single-document and list inputs both append, keeping the order a then b in
        // collection:documentIds.
        assertEquals(List.of(a.getId(), b.getId()),
                List.of((String[]) session.getDocument(first.getRef()).getPropertyValue("collection:documentIds")));
        run(session, c, op, "targetPortalCollection", create(session, "/default-domain", "Portal2", "LaunchCollection",
                "launchcollection:collection", second.getId()).getId(), "collectionType", "launchcollection");

        // Across both collections with pageSize 2, the first page holds 2 while totalSize counts
        // all 3 members, and page index 1 holds the rest; titles are sorted across pages so only
        // membership is checked.
        DocumentModelList page = (DocumentModelList) run(session, Fixture.list(first, second),
                "AMZD.GetDocumentsInCollections", "pageSize", 2);
        assertEquals(2, page.size());
        assertEquals(3, page.totalSize());
        DocumentModelList last = (DocumentModelList) run(session, Fixture.list(first, second),
                "AMZD.GetDocumentsInCollections", "pageSize", 2, "currentPageIndex", 1);
        assertEquals(List.of("a", "b", "c"), titles(List.of(page.get(0), page.get(1), last.get(0))));
    }

    @Test
    void moveRecreatesTheFolderChainBelowTheSourceAndReusesExistingFolders() throws Exception {
        DocumentModel source = create(session, "/default-domain", "Source", "Folder");
        DocumentModel target = create(session, "/default-domain", "Target", "Folder");
        DocumentModel deep = create(session, create(session, source, "A", "Folder"), "B", "Folder");
        DocumentModel one = create(session, deep, "one", "CreativeAsset");
        DocumentModel two = create(session, deep, "two", "CreativeAsset");
        // The path of one below source, A/B, is recreated under target, giving
        // /default-domain/Target/A/B/one.
        DocumentModel moved = (DocumentModel) run(session, one, "AMZD.Move", "sourceFolder", source, "targetFolder", target);
        assertEquals("/default-domain/Target/A/B/one", moved.getPathAsString());
        // A reference input, a path string source and an id target are all accepted; the existing
        // A/B is reused, so B ends with two children.
        run(session, two.getRef(), "AMZD.Move", "sourceFolder", source.getPathAsString(), "targetFolder", target.getId());
        assertEquals(2, session.getChildren(new PathRef("/default-domain/Target/A/B")).size());
        // The test expects null when the asset one is given as the target folder.
        assertNull(run(session, session.getDocument(new PathRef("/default-domain/Target/A/B/two")), "AMZD.Move",
                "sourceFolder", target, "targetFolder", one));
    }

    @Test
    void expiredContentPermissionGrantsTheFourGroupsAndBlocksInheritance() throws Exception {
        DocumentModel asset = create(session, project, "asset", "CreativeAsset");
        run(session, asset, "AMZD.UpdateExpiredContentPermission");
        // Three groups get view_noDownload and administrators get Everything, then Everyone is
        // denied Everything, which cuts inheritance; entry order is part of the expected string.
        assertEquals("[Amazon_NotCXLabs:view_noDownload:true, Librarian:view_noDownload:true, "
                + "ADH_Manager:view_noDownload:true, administrators:Everything:true, Everyone:Everything:false]",
                session.getACP(asset.getRef()).getACL("local").toString());
        DocumentModel blocked = create(session, project, "blocked", "CreativeAsset");
        // Gives the second asset a prior local block; after the run its local ACL must equal the
        // first asset's exactly, so the earlier entries are neither kept nor doubled.
        ACPImpl acp = new ACPImpl();
        acp.blockInheritance("local", "system");
        session.setACP(blocked.getRef(), acp, true);
        run(session, session.getDocument(blocked.getRef()), "AMZD.UpdateExpiredContentPermission");
        assertEquals(session.getACP(asset.getRef()).getACL("local").toString(), session.getACP(blocked.getRef()).getACL("local").toString());
    }

    @Test
    void outOfDateDocumentsGetTheirContributedMetadataAndAreCounted() throws Exception {
        org.nuxeo.runtime.Host.deploy("metadata-contrib.xml");
        DocumentModel stale = session.createDocumentModel("/default-domain", "sunset", "CreativeAsset");
        stale.addFacet("Picture");
        stale.setPropertyValue("dc:title", "sunset");
        stale.setPropertyValue("picture:info", (java.io.Serializable) java.util.Map.of("format", "JPEG"));
        stale = session.createDocument(stale);
        DocumentModel fresh = session.createDocumentModel("/default-domain", "fresh", "CreativeAsset");
        fresh.addFacet("Picture");
        fresh.setPropertyValue("dc:title", "fresh");
        fresh.setPropertyValue("dc:description", "fresh");
        session.createDocument(fresh);
        // Only sunset lacks dc:description, so one document is updated: its description taken from
        // the title and dc:format from picture:info format JPEG.
        assertEquals(1, run(session, null, "Document.UpdateDocumentsMetadata"));
        stale = session.getDocument(stale.getRef());
        assertEquals("sunset", stale.getPropertyValue("dc:description"));
        assertEquals("JPEG", stale.getPropertyValue("dc:format"));
        // A second run finds nothing out of date and returns 0.
        assertEquals(0, run(session, null, "Document.UpdateDocumentsMetadata"));
        // Deploying unknown-point-contrib.xml is expected to fail with a NuxeoException.
        assertThrows(org.nuxeo.ecm.core.api.NuxeoException.class, () -> org.nuxeo.runtime.Host.deploy("unknown-point-contrib.xml"));
    }

    @Test
    void folderSizeSumsLiveAssetsAtAnyDepth() throws Exception {
        DocumentModel folder = create(session, project, "Shots", "SubFolder");
        create(session, folder, "a", "CreativeAsset", "file:content", Fixture.blob(1024, "a.bin"));
        create(session, project, "b", "CreativeAsset", "file:content", Fixture.blob(512, "b.bin"));
        // The trashed 4096-byte asset is excluded, leaving 1024 + 512 = 1536 bytes from two
        // depths, shown as 1.50 KB with two decimals.
        DocumentModel trashed = create(session, folder, "c", "CreativeAsset", "file:content", Fixture.blob(4096, "c.bin"));
        trashed.followTransition("delete");
        Fixture.commit();
        assertEquals("1.50 KB", run(session, project, "AMZD.CalculateFolderSize"));
    }
}
