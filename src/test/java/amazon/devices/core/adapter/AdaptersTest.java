/*
 * Checks which child types the document adapters report for each folder type and place, and how a
 * Product's allowed types depend on the user who reads it. Every test starts from Fixture.start,
 * so its documents sit under /default-domain. allowed always reads through the AMZDAdapter type,
 * whatever adapter class is returned for the document.
 */
package amazon.devices.core.adapter;

import static amazon.devices.core.Fixture.create;
import static org.junit.jupiter.api.Assertions.assertEquals;

import amazon.devices.core.Fixture;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.usermanager.NuxeoGroupImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

class AdaptersTest {

    CoreSession session;

    @BeforeEach
    void start() {
        session = Fixture.start();
    }

    private static List<String> allowed(DocumentModel doc) {
        // List.copyOf fixes the order of the returned collection, so each assertEquals compares
        // order as well as content.
        return List.copyOf(doc.getAdapter(AMZDAdapter.class).getAllowedSubtypes());
    }

    @Test
    void folderAdaptersAllowSubtypesByTypeAndPlace() {
        DocumentModel devices = create(session, "/default-domain", "Devices", "Folder");
        // The same AMZFolder type allows Product under a Folder but nothing when placed directly
        // in the domain, so the result depends on the parent.
        assertEquals(List.of("Product"), allowed(create(session, devices, "Echo", "AMZFolder")));
        assertEquals(List.of(), allowed(create(session, "/default-domain", "Echo", "AMZFolder")));
        DocumentModel project = create(session, "/default-domain", "Retail", "RetailExperienceContentCreation");
        DocumentModel fixture = create(session, project, "Shelf", "Fixture");
        // A UserAccessFolder inside a Fixture allows SubFolder and CreativeAsset, in that order.
        assertEquals(List.of("SubFolder", "CreativeAsset"), allowed(create(session, fixture, "acme", "UserAccessFolder")));
        // A SubFolder returns its parent's allowed list, which is why it equals the list the
        // project itself reports in the final check.
        assertEquals(List.of("Fixture", "Planning", "CreativeAsset", "Batch"), allowed(create(session, project, "Shots", "SubFolder")));
        DocumentModel section = create(session, "/default-domain", "Approved", "Section");
        // A Year under a Section gets the section's subtypes with Year filtered out, which leaves
        // Section and SubFolder.
        assertEquals(List.of("Section", "SubFolder"), allowed(create(session, section, "2026", "Year")));
        assertEquals(List.of("Fixture", "Planning", "CreativeAsset", "Batch"), allowed(project));
    }

    @Test
    void productAllowsDeviceAssetsToManagersListedUsersAndListedGroups() {
        // The access list mixes one user name and one group name.
        DocumentModel product = create(session, "/default-domain", "Echo", "Product",
                "product:device_asset_access_create", new String[] { "bob", "designers" });
        // The listed group is created so that one of the users can belong to it.
        Framework.getService(UserManager.class).createGroup(new NuxeoGroupImpl("designers").getModel());
        Fixture.user("manager", null, "Device_Manager");
        Fixture.user("bob", null);
        Fixture.user("carol", null, "designers");
        Fixture.user("dave", null, "members");
        // Each user reads the product through their own session. The manager group's member, the
        // listed user and the listed group's member get DeviceAsset, while the user who is only in
        // an unlisted group gets nothing.
        for (String user : List.of("manager", "bob", "carol", "dave")) {
            DocumentModel seen = CoreInstance.openCoreSession(null, user).getDocument(product.getRef());
            assertEquals("dave".equals(user) ? List.of() : List.of("DeviceAsset"), allowed(seen), user);
        }
        DocumentModel open = create(session, "/default-domain", "Kindle", "Product");
        // A product with no access list gives nothing, even to a user who is listed on another
        // product.
        assertEquals(List.of(), allowed(CoreInstance.openCoreSession(null, "bob").getDocument(open.getRef())));
    }
}
