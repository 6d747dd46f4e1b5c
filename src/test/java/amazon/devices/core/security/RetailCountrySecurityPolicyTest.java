/*
 * Checks a security policy that limits retail users by country. A user in the retail group whose
 * UserAccess record, matched by email, is active with country US may read only assets whose
 * usage:geography includes US or is unset. The setup grants Read to members on the whole domain,
 * so no Read refused in these tests is due to the ACL. Both permission checks and NXQL queries are
 * tested. An inactive record limits a user to assets with no geography, while a retail user with
 * no record, or a member outside retail, sees everything.
 */
package amazon.devices.core.security;

import static amazon.devices.core.Fixture.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.devices.core.Fixture;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;

class RetailCountrySecurityPolicyTest {

    CoreSession session;

    DocumentModel us;

    DocumentModel france;

    DocumentModel world;

    DocumentModel folder;

    @BeforeEach
    void start() {
        session = Fixture.start();
        ACPImpl acp = new ACPImpl();
        acp.addACE("local", ACE.builder("members", "Read").build());
        session.setACP(new PathRef("/default-domain"), acp, true);
        DocumentModel shop = create(session, "/default-domain", "Shop", "Folder");
        // Both retail records give US; ivy's record is then moved to the InActive state through
        // the to_InActive transition.
        create(session, shop, "ann", "UserAccess", "userAccess:email", "ann@shop.com", "userAccess:typeOfAccess",
                "retail", "userAccess:country", "US");
        create(session, shop, "ivy", "UserAccess", "userAccess:email", "ivy@shop.com", "userAccess:typeOfAccess",
                "retail", "userAccess:country", "US").followTransition("to_InActive");
        // ann and ivy use their email as username, which matches their records; rex is in retail
        // with no record; sam is not in retail.
        Fixture.user("ann@shop.com", null, "members", "retail");
        Fixture.user("ivy@shop.com", null, "members", "retail");
        Fixture.user("sam", null, "members");
        Fixture.user("rex", null, "members", "retail");
        folder = create(session, "/default-domain", "Assets", "Folder");
        // us lists two countries, so a match on any one entry is enough; world has no geography at
        // all.
        us = create(session, folder, "us", "CreativeAsset", "usage:geography", new String[] { "US", "CA" });
        france = create(session, folder, "fr", "CreativeAsset", "usage:geography", new String[] { "FR" });
        world = create(session, folder, "world", "CreativeAsset");
    }

    @Test
    void retailUsersReadOnlyAssetsOfTheirActiveCountry() {
        CoreSession ann = CoreInstance.openCoreSession(null, "ann@shop.com");
        assertTrue(ann.hasPermission(us.getRef(), "Read"));
        assertFalse(ann.hasPermission(france.getRef(), "Read"));
        assertTrue(ann.hasPermission(world.getRef(), "Read"));
        // The folder is not a CreativeAsset and stays readable.
        assertTrue(ann.hasPermission(folder.getRef(), "Read"));
        // ivy's record is inactive, so the US asset is refused even though it lists her record's
        // country.
        assertFalse(CoreInstance.openCoreSession(null, "ivy@shop.com").hasPermission(us.getRef(), "Read"));
        assertTrue(CoreInstance.openCoreSession(null, "sam").hasPermission(france.getRef(), "Read"));
        assertTrue(CoreInstance.openCoreSession(null, "rex").hasPermission(france.getRef(), "Read"));
    }

    @Test
    void retailUsersQueriesKeepAssetsOfTheirCountryOrWithoutOne() {
        CoreSession ann = CoreInstance.openCoreSession(null, "ann@shop.com");
        // Query results are filtered the same way, with or without a WHERE clause of the query's
        // own.
        assertEquals(List.of("us", "world"), titles(ann.query("SELECT * FROM CreativeAsset")));
        assertEquals(List.of("us", "world"), titles(ann.query("SELECT * FROM CreativeAsset WHERE ecm:isTrashed = 0")));
        for (String unrestricted : List.of("sam", "rex")) {
            assertEquals(List.of("fr", "us", "world"),
                    titles(CoreInstance.openCoreSession(null, unrestricted).query("SELECT * FROM CreativeAsset")));
        }
        CoreSession ivy = CoreInstance.openCoreSession(null, "ivy@shop.com");
        // Queries run by ivy keep only the asset without a geography.
        assertEquals(List.of("world"), titles(ivy.query("SELECT * FROM CreativeAsset")));
        assertEquals(List.of("world"), titles(ivy.query("SELECT * FROM CreativeAsset WHERE ecm:isTrashed = 0")));
    }

    private static List<String> titles(List<DocumentModel> docs) {
        // Titles are sorted so the comparison does not depend on query order.
        return docs.stream().map(DocumentModel::getTitle).sorted().collect(Collectors.toList());
    }
}
