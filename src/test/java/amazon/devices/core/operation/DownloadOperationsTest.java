/*
 * Exercises the download-related automation operations end to end through Fixture.run: cart and
 * container ZIP renditions, the custom download service's audit logging and its DownloadRecord
 * after commit, CSV export of download records and of audit pages, the logEvent operation, and
 * mails to users who downloaded archiving or expired content. Each test builds documents with
 * Fixture.create or picture, runs one operation by id, then inspects the returned blob, the audit
 * log, the repository or the SendMail outbox. ZIP contents are checked by entry name and order
 * through entries, and mails through the sorted outbox view.
 */
package amazon.devices.core.operation;

import static amazon.devices.core.Fixture.create;
import static amazon.devices.core.Fixture.list;
import static amazon.devices.core.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.devices.core.Fixture;
import amazon.devices.core.download.CustomDownloadServiceImpl;
import amazon.devices.core.download.RequestRendition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.operations.notification.SendMail;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.io.download.DownloadService;
import org.nuxeo.ecm.platform.audit.api.AuditLogger;
import org.nuxeo.ecm.platform.audit.api.LogEntry;
import org.nuxeo.runtime.api.Framework;

class DownloadOperationsTest {

    CoreSession session;

    DocumentModel folder;

    /**
     * Runs before every test so each gets its own session and a Folder named Launch under
     * /default-domain; the container tests expect that name in the ZIP filename Launch.zip.
     */
    @BeforeEach
    void start() {
        session = Fixture.start();
        folder = create(session, "/default-domain", "Launch", "Folder");
    }

    /**
     * Reads the whole blob into memory and returns entry names in archive order, so list
     * assertions also check the order the operation wrote entries; a nested archive shows up only
     * as one name such as Sub.zip.
     */
    static List<String> entries(Blob zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getByteArray()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /**
     * Builds a CreativeAsset with the Picture facet, a 4-byte original named name.tif and one
     * picture view titled Medium holding name-medium.jpg, so a Medium request yields the
     * -medium.jpg file and ORIGINAL yields the .tif.
     */
    private DocumentModel picture(String name) {
        DocumentModel doc = session.createDocumentModel(folder.getPathAsString(), name, "CreativeAsset");
        doc.addFacet("Picture");
        doc.setPropertyValue("file:content", Fixture.blob(4, name + ".tif"));
        doc.setPropertyValue("picture:views", (Serializable) List.of(Map.of("title", "Medium", "content",
                Fixture.blob(2, name + "-medium.jpg"))));
        return session.createDocument(doc);
    }

    @Test
    void cartDownloadZipsTheChosenRenditionOfEachDocument() throws Exception {
        // The video has no file:content, only a transcoded entry named MP4 720p, which the Medium
        // request is expected to pick.
        DocumentModel video = session.createDocumentModel(folder.getPathAsString(), "clip", "CreativeAsset");
        video.addFacet("Video");
        video.setPropertyValue("vid:transcodedVideos", (Serializable) List.of(Map.of("name", "MP4 720p", "content",
                Fixture.blob(2, "clip-720.mp4"))));
        video = session.createDocument(video);
        DocumentModel file = create(session, folder, "doc", "CreativeAsset", "file:content", Fixture.blob(1, "doc.pdf"));
        DocumentModel empty = create(session, folder, "empty", "CreativeAsset");
        // renditionNames is a comma list matched to the inputs by position: sky, the video and the
        // PDF-only asset get Medium, the empty asset Original. The expected entries show the PDF
        // asset still contributes doc.pdf without a Medium view, and the empty asset contributes
        // nothing.
        Blob zip = (Blob) run(session, list(picture("sky"), video, file, empty), "AMZD.CartDownload",
                "renditionNames", "Medium,Medium,Medium,Original");
        assertEquals("Shopping Cart Download.zip", zip.getFilename());
        assertEquals(List.of("sky-medium.jpg", "clip-720.mp4", "doc.pdf"), entries(zip));
        // A custom filename gets .zip appended, so cart becomes cart.zip.
        assertEquals("cart.zip", ((Blob) run(session, list(file), "AMZD.CartDownload", "filename", "cart",
                "renditionNames", "Original")).getFilename());
        // When no input document yields any blob, the operation returns null rather than an empty
        // ZIP.
        assertNull(run(session, list(empty), "AMZD.CartDownload", "renditionNames", "Original"));
    }

    @Test
    void containerRenditionZipsFoldersAndCollectionsWithinLimitAndDepth() throws Exception {
        picture("sky");
        picture("sea");
        DocumentModel sub = create(session, folder, "Sub", "SubFolder");
        create(session, sub, "a", "CreativeAsset", "file:content", Fixture.blob(1, "a.pdf"));
        // Both assets hold a file named a.pdf; the second entry is expected as a (1).pdf so names
        // inside one ZIP stay unique.
        create(session, sub, "b", "CreativeAsset", "file:content", Fixture.blob(1, "a.pdf"));
        // Deep and Deeper add two SubFolder levels below Sub, used to check how maxDepth cuts
        // nesting.
        DocumentModel deeper = create(session, create(session, sub, "Deep", "SubFolder"), "Deeper", "SubFolder");
        create(session, deeper, "x", "CreativeAsset", "file:content", Fixture.blob(1, "x.pdf"));
        // This asset is moved to the deleted state and must appear in no expected list.
        create(session, folder, "gone", "CreativeAsset", "file:content", Fixture.blob(1, "gone.pdf")).followTransition("delete");
        String op = "Document.GetContainerContentsRendition";
        // With no maxDepth or limit given, Sub is nested as Sub.zip.
        Blob zip = (Blob) run(session, folder, op, "renditionReq", RequestRendition.MEDIUM);
        assertEquals("Launch.zip", zip.getFilename());
        assertEquals(List.of("sky-medium.jpg", "sea-medium.jpg", "Sub.zip"), entries(zip));
        // Starting from Sub with maxDepth 3, Deep becomes a nested Deep.zip.
        assertEquals(List.of("a.pdf", "a (1).pdf", "Deep.zip"), entries((Blob) run(session, sub, op, "renditionReq",
                RequestRendition.ORIGINAL, "maxDepth", 3)));
        // limit 1 keeps only the first child's entry, sky-medium.jpg.
        assertEquals(List.of("sky-medium.jpg"), entries((Blob) run(session, folder, op, "renditionReq",
                RequestRendition.MEDIUM, "limit", 1)));
        // maxDepth 1 zips only direct children: the two pictures stay and Sub.zip is dropped.
        assertEquals(List.of("sky-medium.jpg", "sea-medium.jpg"), entries((Blob) run(session, folder, op,
                "renditionReq", RequestRendition.MEDIUM, "maxDepth", 1)));
        // A maxDepth of 0 is rejected with an OperationException.
        assertThrows(OperationException.class, () -> run(session, folder, op, "maxDepth", 0));

        DocumentModel collection = create(session, "/default-domain", "Picks", "Collection");
        // Adds the first child of Launch, sky as the expected entry shows, to Picks through a
        // LaunchCollection whose launchcollection:collection holds the id of Picks.
        run(session, list(session.getChildren(folder.getRef()).get(0)), "AMZD.AddToPortalCollection",
                "targetPortalCollection", create(session, "/default-domain", "Portal", "LaunchCollection",
                        "launchcollection:collection", collection.getId()).getId(), "collectionType", "launchcollection");
        // Picks is fetched again after the add, and its rendition zips member originals, giving
        // Picks.zip with sky.tif.
        Blob picks = (Blob) run(session, session.getDocument(collection.getRef()), op, "renditionReq", RequestRendition.ORIGINAL);
        assertEquals("Picks.zip", picks.getFilename());
        assertEquals(List.of("sky.tif"), entries(picks));
    }

    @Test
    void downloadServiceLogsUserDownloadsAndRecordsThemAfterCommit() throws Exception {
        create(session, "/default-domain", "DownloadRecords", "Folder");
        DocumentModel sky = picture("sky");
        CustomDownloadServiceImpl service = (CustomDownloadServiceImpl) Framework.getService(DownloadService.class);
        // resolveBlob on the folder with ORIGINAL returns a ZIP of its children's originals, here
        // only sky.tif.
        assertEquals(List.of("sky.tif"), entries(service.resolveBlob(folder, RequestRendition.ORIGINAL)));
        // The first audit entry is expected to be the download event for sky, not for the folder,
        // with clientReason userDownload.
        LogEntry entry = Framework.getService(AuditLogger.class).getLogEntries().get(0);
        assertEquals("download", entry.getEventId());
        assertEquals(sky.getId(), entry.getDocUUID());
        assertEquals("userDownload", entry.getExtendedInfos().get("clientReason").getSerializableValue());
        // The DownloadRecord for sky is only expected to be queryable after this commit.
        Fixture.commit();
        assertEquals(1, session.query("SELECT * FROM DownloadRecord WHERE downloadrecord:downloaded_doc_id = '"
                + sky.getId() + "'").size());
    }

    @Test
    void downloadRecordsExportAsCsv() throws Exception {
        create(session, "/default-domain", "DownloadRecords", "Folder");
        // Epoch 0 in UTC renders as 1970-01-01T00:00Z[UTC] in the Download Date column.
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(0);
        // A title starting with = is expected with a leading apostrophe, and the second title,
        // which contains a comma, is expected wrapped in double quotes.
        DocumentModel first = create(session, "/default-domain/DownloadRecords", "=cmd()", "DownloadRecord",
                "downloadrecord:downloader", "ann", "downloadrecord:event_date", date,
                "downloadrecord:marketing_names", new String[] { "Echo", "Show" });
        DocumentModel second = create(session, "/default-domain/DownloadRecords", "plain, too", "DownloadRecord",
                "downloadrecord:downloader", "bob", "downloadrecord:event_date", date,
                "downloadrecord:retail_asset_types", new String[] { "Banner" });
        // Expected output has a header row, CRLF line endings, multi-valued fields joined with " |
        // ", and empty columns for absent values.
        Blob csv = (Blob) run(session, list(first, second), "AMZD.DownloadRecordCsvExport");
        assertEquals("Title,Download User,Download Date,Marketing Name,Retail Asset Type\r\n"
                + "'=cmd(),ann,1970-01-01T00:00Z[UTC],Echo | Show,\r\n"
                + "\"plain, too\",bob,1970-01-01T00:00Z[UTC],,Banner\r\n", csv.getString());
    }

    @Test
    void logEventWritesAnEntryPerDocumentWithTheUsersEmailAndRecurses() throws Exception {
        Fixture.user("ann", "ann@example.com");
        DocumentModel asset = create(session, folder, "a", "CreativeAsset", "amz:retailAssetTypes",
                new String[] { "Banner" }, "relations:product", new String[] { "p1" });
        // Maps device p1 to market name Echo; the asset's relations:product p1 is expected to
        // resolve to marketingNames Echo.
        create(session, "/default-domain", "c", "Codename", "codename:device", "p1", "codename:market_name", "Echo");
        DocumentModel collection = create(session, "/default-domain", "Picks", "Collection");
        Framework.getService(org.nuxeo.ecm.collections.api.CollectionManager.class).addToCollection(collection, asset, session);
        // Running as ann makes ann the principal on the entry and supplies the registered email.
        CoreSession ann = CoreInstance.openCoreSession(null, "ann");
        // The properties map entry reason=print is expected to be copied into the extended infos
        // next to email, marketingNames and retailAssetTypes.
        run(ann, asset, "AMZD.logEvent", "event", "downloaded", "category", "userDownload", "properties",
                Map.of("reason", "print"));
        List<LogEntry> entries = Framework.getService(AuditLogger.class).getLogEntries();
        Map<String, org.nuxeo.ecm.platform.audit.api.ExtendedInfo> infos = entries.get(0).getExtendedInfos();
        assertEquals("ann", entries.get(0).getPrincipalName());
        assertEquals("ann@example.com", infos.get("email").getSerializableValue());
        assertEquals("Echo", ((String[]) infos.get("marketingNames").getSerializableValue())[0]);
        assertEquals("Banner", ((String[]) infos.get("retailAssetTypes").getSerializableValue())[0]);
        assertEquals("print", infos.get("reason").getSerializableValue());

        // With recursive true, container members are logged as well: a as child of Launch and
        // again as member of Picks, both before the containers, so entries 1 to 4 read a, a,
        // Launch, Picks.
        run(ann, list(folder, collection), "AMZD.logEvent", "event", "viewed", "recursive", true);
        assertEquals(List.of("a", "a", "Launch", "Picks"), entries.subList(1, 5).stream()
                .map(e -> e.getDocPath().substring(e.getDocPath().lastIndexOf('/') + 1)).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void auditLogExportsEveryPageAsCsv() throws Exception {
        Fixture.user("ann", "ann@example.com");
        CoreSession ann = CoreInstance.openCoreSession(null, "ann");
        // The comma in a,1 forces the path column to be quoted in the CSV.
        DocumentModel a = create(session, folder, "a,1", "CreativeAsset");
        DocumentModel b = create(session, folder, "b", "CreativeAsset");
        run(ann, list(a, b), "AMZD.logEvent", "event", "downloaded", "category", "userDownload");
        // A viewed event that the eventIds filter must drop from the export.
        run(session, a, "AMZD.logEvent", "event", "viewed");
        // With pageSize 1 and two matching entries, three lines (header plus two rows) appear only
        // if the export walks every page.
        Blob csv = (Blob) run(session, null, "AMZD.ExportAuditLog", "providerName", "AUDIT_IN_DOCUMENTS",
                "pageSize", 1, "namedQueryParams", Map.of("eventIds", "downloaded"));
        String[] lines = csv.getString().split("\r\n");
        assertEquals(3, lines.length);
        String rows = lines[1] + "\n" + lines[2];
        assertTrue(rows.contains(a.getId() + ",\"/default-domain/Launch/a,1\",project,ann,ann@example.com,downloaded,"));
        assertTrue(rows.contains(b.getId() + ","));
    }

    @Test
    void downloadersAndProgramManagersAreMailedTheirDocuments() throws Exception {
        Fixture.user("ann", "ann@example.com");
        Fixture.user("bob", "bob@example.com");
        Fixture.user("pm", "pm@example.com", "Program_Mgmt");
        DocumentModel a = create(session, folder, "a", "CreativeAsset");
        DocumentModel b = create(session, folder, "b", "CreativeAsset");
        // ann downloads a and b, bob only b, so the per-user document lists differ.
        run(CoreInstance.openCoreSession(null, "ann"), list(a, b), "AMZD.logEvent", "event", "downloaded", "category", "userDownload");
        run(CoreInstance.openCoreSession(null, "bob"), b, "AMZD.logEvent", "event", "downloaded", "category", "userDownload");
        // ${docList} is expected to expand to an HTML list of the recipient's document titles.
        Object[] mail = { "from", "hub@example.com", "subject", "Archived", "message", "Gone soon: ${docList}" };

        // Archiving with only b mails ann and bob, and pm receives nothing.
        run(session, b, "AMZD.EmailUserDownloadedArchivingContent", mail);
        assertEquals(List.of("[ann@example.com] Gone soon: <ul><li>b</li></ul>", "[bob@example.com] Gone soon: <ul><li>b</li></ul>"), outbox());
        // OUTBOX is static, so it is cleared between steps to count only the last run's mails.
        SendMail.OUTBOX.clear();
        // With a and b, ann's list order is not fixed, hence the regex; pm receives both
        // documents.
        run(session, list(a, b), "AMZD.EmailUserDownloadedArchivingContent", mail);
        List<String> mails = outbox();
        assertTrue(mails.get(0).matches("\\[ann@example.com\\] Gone soon: <ul>(<li>a</li><li>b</li>|<li>b</li><li>a</li>)</ul>"));
        assertEquals(List.of("[bob@example.com] Gone soon: <ul><li>b</li></ul>", "[pm@example.com] Gone soon: <ul><li>a</li><li>b</li></ul>"),
                mails.subList(1, 3));
        SendMail.OUTBOX.clear();
        // Expired content with b mails pm as well as both downloaders.
        run(session, b, "AMZD.EmailUserDownloadedExpiredContent", mail);
        assertEquals(List.of("[ann@example.com] Gone soon: <ul><li>b</li></ul>", "[bob@example.com] Gone soon: <ul><li>b</li></ul>",
                "[pm@example.com] Gone soon: <ul><li>b</li></ul>"), outbox());
        SendMail.OUTBOX.clear();
        run(session, list(a, b), "AMZD.EmailUserDownloadedExpiredContent", mail);
        assertEquals(3, SendMail.OUTBOX.size());
        SendMail.OUTBOX.clear();
        // Empty input sends no mail for either operation.
        run(session, list(), "AMZD.EmailUserDownloadedArchivingContent", mail);
        run(session, list(), "AMZD.EmailUserDownloadedExpiredContent", mail);
        assertTrue(SendMail.OUTBOX.isEmpty());
    }

    /**
     * Flattens each captured mail into "to message"; the to value prints with brackets as the
     * expectations show, and sorting makes comparisons independent of sending order.
     */
    private static List<String> outbox() {
        List<String> mails = new ArrayList<>();
        for (Map<String, Object> mail : SendMail.OUTBOX) {
            mails.add(mail.get("to") + " " + mail.get("message"));
        }
        mails.sort(null);
        return mails;
    }
}
