/*
 * Checks the AMZDUtils helpers: size formatting, counting weeks to a date, metadata inheritance,
 * parent lookup, folder replication, and market name and blob lookup. The two tests that need no
 * repository skip Fixture.start; every other test boots its own host and session.
 */
package amazon.devices.core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static amazon.devices.core.Fixture.create;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import amazon.devices.core.Fixture;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;

class AMZDUtilsTest {

    @Test
    void formatSizeKeepsMinusOneAndNamesTheUnit() {
        // Pins the locale so the decimal separator in the expected strings is a dot.
        Locale.setDefault(Locale.US);
        // -1 is returned unformatted. 0 uses the singular Byte, 512 uses Bytes with two decimals,
        // and 1536 / 1024 = 1.5 shows as 1.50 KB.
        assertEquals("-1", AMZDUtils.formatSize(-1));
        assertEquals("0 Byte", AMZDUtils.formatSize(0));
        assertEquals("512.00 Bytes", AMZDUtils.formatSize(512));
        assertEquals("1.50 KB", AMZDUtils.formatSize(1536));
    }

    @Test
    void calculateWeeksTruncatesAndStopsAtZero() {
        Calendar date = Calendar.getInstance();
        // 13 days ahead is about 1.86 weeks, which is truncated to 1.
        date.add(Calendar.DAY_OF_MONTH, 13);
        assertEquals(1, AMZDUtils.calculateWeeks(date));
        // Subtracting 20 days puts the date 7 days in the past, and the result is 0 rather than a
        // negative count.
        date.add(Calendar.DAY_OF_MONTH, -20);
        assertEquals(0, AMZDUtils.calculateWeeks(date));
    }

    @Test
    void metadataIsInheritedOnlyWhereTheChildHasNoValue() {
        CoreSession session = Fixture.start();
        DocumentModel project = create(session, "/default-domain", "Launch", "CreativeContent", "approval:need_copy",
                "Yes", "approval:need_tm", "Yes", "relations:product", new String[] { "p1" });
        // The asset model is built but not saved, so inheritance is checked only on the in-memory
        // model.
        DocumentModel asset = session.createDocumentModel("/default-domain/Launch", "a", "DeviceAsset");
        // A field that is set, even to an empty string, counts as a value: need_tm keeps it while
        // the unset need_copy is filled from the project.
        asset.setPropertyValue("approval:need_tm", "");
        AMZDUtils.inheritMetadata(asset, project);
        assertEquals("Yes", asset.getPropertyValue("approval:need_copy"));
        assertEquals("", asset.getPropertyValue("approval:need_tm"));
        // inheritMetadata also copies relations:product. The schema-limited variant is given only
        // approval and project, so it leaves relations empty.
        assertArrayEquals(new String[] { "p1" }, (String[]) asset.getPropertyValue("relations:product"));
        DocumentModel other = session.createDocumentModel("/default-domain/Launch", "b", "DeviceAsset");
        AMZDUtils.inheritSchemaMetadata(other, project, List.of("approval", "project"));
        assertEquals("Yes", other.getPropertyValue("approval:need_copy"));
        assertNull(other.getPropertyValue("relations:product"));
    }

    @Test
    void parentOfATypeIsFoundUpToTheDomain() {
        CoreSession session = Fixture.start();
        // The chain is domain, hub, year, subfolder, asset, and getParent walks up from the asset.
        DocumentModel year = create(session, create(session, "/default-domain", "Hub", "AMZDeviceHubType"), "2026", "Year");
        DocumentModel asset = create(session, create(session, year, "Shots", "SubFolder"), "a", "CreativeAsset");
        assertEquals(year.getId(), AMZDUtils.getParent(asset, "Year", session).getId());
        // No Fixture above the asset gives null. The Year finds no Year because a document is not
        // its own parent, and a document outside the domain also gives null.
        assertNull(AMZDUtils.getParent(asset, "Fixture", session));
        assertNull(AMZDUtils.getParent(year, "Year", session));
        assertNull(AMZDUtils.getParent(create(session, "/", "top", "Folder"), "Year", session));
    }

    @Test
    void replicateFolderRecreatesTheChainAndSkipsNonFolders() {
        CoreSession session = Fixture.start();
        // The source chain is Src/A with Src as the prefix to strip, so only A is recreated under
        // the target, keeping its type.
        DocumentModel deep = create(session, create(session, "/default-domain", "Src", "Folder"), "A", "SubFolder");
        DocumentModel target = create(session, "/default-domain", "Dst", "Folder");
        DocumentModel copy = AMZDUtils.ReplicateFolder(deep.getRef(), "/default-domain/Src", target.getRef(), session);
        assertEquals("/default-domain/Dst/A", copy.getPathAsString());
        assertEquals("SubFolder", copy.getType());
        // A second call returns the already replicated folder instead of making a duplicate.
        assertEquals(copy.getId(), AMZDUtils.ReplicateFolder(deep.getRef(), "/default-domain/Src", target.getRef(), session).getId());
        DocumentModel file = create(session, deep, "a", "CreativeAsset");
        // A document that is not a folder yields null.
        assertNull(AMZDUtils.ReplicateFolder(file.getRef(), "/default-domain/Src", target.getRef(), session));
    }

    @Test
    void marketNamesComeFromTheCodenamesOfTheRelatedDevicesAndBlobsFromTheFile() {
        CoreSession session = Fixture.start();
        // The first device id contains a single quote. The second codename has an empty market
        // name and the third belongs to an unrelated device, so only the first market name is
        // expected.
        create(session, "/default-domain", "c1", "Codename", "codename:device", "p'1", "codename:market_name", "Echo");
        create(session, "/default-domain", "c2", "Codename", "codename:device", "p2", "codename:market_name", "");
        create(session, "/default-domain", "c3", "Codename", "codename:device", "p3", "codename:market_name", "Show");
        DocumentModel asset = create(session, "/default-domain", "a", "CreativeAsset", "relations:product",
                new String[] { "p'1", "p2" }, "file:content", Fixture.blob(3, "a.bin"));
        assertArrayEquals(new String[] { "Echo" }, AMZDUtils.getMarketNames(asset));
        // A document without related devices gives an empty array, not null.
        assertArrayEquals(new String[0], AMZDUtils.getMarketNames(create(session, "/default-domain", "b", "CreativeAsset")));
        assertEquals("a.bin", AMZDUtils.getBlob(asset).getFilename());
        // A Codename carrying no file content gives null, and so does a null document.
        assertNull(AMZDUtils.getBlob(session.getDocument(new PathRef("/default-domain/c1"))));
        assertNull(AMZDUtils.getBlob(null));
    }
}
