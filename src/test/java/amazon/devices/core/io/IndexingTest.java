/*
 * Checks the JSON the Elasticsearch indexer writes for products, assets and folders, and what the
 * documentSize and relatedDevices enrichers add. Setup makes one product with brand and week
 * fields, plus a codename that points at it by id, so every test has a related device with a
 * codename. index schedules a scrolling indexing work for one document, waits through commit, and
 * reads back the JSON stored under its id. Assertions match raw JSON fragments, so field names,
 * order and spacing all matter.
 */
package amazon.devices.core.io;

import static amazon.devices.core.Fixture.commit;
import static amazon.devices.core.Fixture.create;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.devices.core.Fixture;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.collections.api.CollectionManager;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.io.registry.MarshallerRegistry;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.elasticsearch.work.ScrollingIndexingWorker;
import org.nuxeo.runtime.api.Framework;

class IndexingTest {

    CoreSession session;

    DocumentModel product;

    @BeforeEach
    void start() {
        session = Fixture.start();
        // The product's name and its title differ, so the related-devices string can show both.
        product = create(session, "/default-domain", "echo-1", "Product", "dc:title", "Echo", "product:brand", "Amazon",
                "product:tminus_week", 3L);
        // The codename's own title and its specific name both feed the codenames list, title
        // first.
        create(session, "/default-domain", "Alpha", "Codename", "codename:device", product.getId(),
                "codename:market_name", "Echo Dot", "codename:specific_names", (Serializable) List.of(
                        Map.of("name_codename", "alpha-2")));
    }

    private String index(DocumentModel doc) {
        // The query selects the single document by uuid, and commit then waits for the work to
        // finish so the index holds it.
        Framework.getService(WorkManager.class).schedule(new ScrollingIndexingWorker("default",
                "SELECT * FROM Document WHERE ecm:uuid = '" + doc.getId() + "'"), true);
        commit();
        return Framework.getService(ElasticSearchService.class).getIndex().get(doc.getId());
    }

    @Test
    void productIsIndexedWithItsCodenamesMarketNamesAndSearchFields() {
        String json = index(product);
        assertTrue(json.contains("\"dc:title\":\"Echo\""));
        assertTrue(json.contains("\"codenames\":[\"Alpha\",\"alpha-2\"]"));
        // Market names are written twice, under marketnames and es:market_names, next to each
        // other.
        assertTrue(json.contains("\"marketnames\":[\"Echo Dot\"],\"es:market_names\":[\"Echo Dot\"]"));
        assertTrue(json.contains("\"product_search:brand\":[\"Amazon\"]"));
        // A product_search copy is written for the brand but not for the week number, and it is
        // never written as null.
        assertFalse(json.contains("product_search:tminus_week"));
        assertFalse(json.contains("\"product_search:brand\":null"));
    }

    @Test
    void assetIsIndexedWithItsDevicesAndProject() {
        // The project has one agency and one approval field. The asset sits one SubFolder down, so
        // the project must be found through its folder chain.
        DocumentModel project = create(session, "/default-domain", "Launch", "CreativeContent", "project:agencies",
                new String[] { "Acme" }, "approval:need_copy", "Yes");
        DocumentModel folder = create(session, project, "Shots", "SubFolder");
        DocumentModel asset = create(session, folder, "a", "CreativeAsset", "relations:product",
                new String[] { product.getId() });
        String json = index(asset);
        // The related-devices string joins the product's title and name, each followed by a space.
        assertTrue(json.contains("\"es:related_devices\":\"Echo echo-1 \""));
        assertTrue(json.contains("\"products\":[{\"title\":\"Echo\""));
        assertTrue(json.contains("\"brand\":\"Amazon\""));
        // Product entries carry the brand but not the week field.
        assertFalse(json.contains("\"tminus_week\""));
        assertTrue(json.contains("\"codenames\":[\"Alpha\",\"alpha-2\"]"));
        assertTrue(json.contains("\"related_project\":{\"dc_title\":\"Launch\""));
        assertTrue(json.contains("\"approval_need_copy\":\"Yes\""));
        // The vendors list is written empty when the project has none.
        assertTrue(json.contains("\"external_search:agencies\":[\"Acme\"],\"external_search:vendors\":[]"));
        // A folder under the project also gets related_project.
        assertTrue(index(folder).contains("\"related_project\""));

        DocumentModel loose = create(session, "/default-domain", "b", "CreativeAsset");
        String plain = index(loose);
        // Outside any project and without related devices, none of these fields are written.
        assertFalse(plain.contains("related_project") || plain.contains("external_search") || plain.contains("codenames"));
    }

    @Test
    void enrichersAddDocumentSizeAndRelatedDevices() throws Exception {
        MarshallerRegistry registry = Framework.getService(MarshallerRegistry.class);
        DocumentModel folder = create(session, "/default-domain", "Shots", "Folder");
        DocumentModel sub = create(session, folder, "Sub", "SubFolder");
        DocumentModel file = create(session, sub, "a", "CreativeAsset",
                "file:content", Fixture.blob(2048, "a.bin"), "relations:product", new String[] { product.getId() });
        DocumentModel second = create(session, folder, "b", "CreativeAsset",
                "file:content", Fixture.blob(1024, "b.bin"));
        // The file's 2048 bytes show as 2.00 KB. The context parameters close the JSON, in the
        // order the enrichers were requested.
        assertTrue(registry.write(file, "documentSize", "relatedDevices")
                .endsWith("\"contextParameters\":{\"documentSize\":\"2.00 KB\",\"relatedDevices\":[\"Echo\"]}}"));
        // The folder sums the file in its subfolder and its direct child: 2048 + 1024 = 3072
        // bytes, which shows as 3.00 KB.
        assertTrue(registry.write(folder, "documentSize").contains("\"documentSize\":\"3.00 KB\""));
        DocumentModel collection = create(session, "/default-domain", "Picks", "Collection");
        Framework.getService(CollectionManager.class).addToCollection(collection, List.of(file, second), session);
        // A collection sums its members, here the same two files, so it also shows 3.00 KB.
        assertTrue(registry.write(collection, "documentSize").contains("\"documentSize\":\"3.00 KB\""));
        // A folder with no relations gives an empty list, not a missing field.
        assertTrue(registry.write(sub, "relatedDevices").contains("\"relatedDevices\":[]"));
        create(session, folder, "huge", "CreativeAsset", "file:content", new HugeBlob());
        // Once the folder holds a blob reporting 500 MB, its size shows as -1 instead of a
        // formatted value.
        assertTrue(registry.write(folder, "documentSize").contains("\"documentSize\":\"-1\""));
    }

    /** A blob that reports 500 MB without holding them. */
    static class HugeBlob implements Blob {

        private static final long serialVersionUID = 1L;

        @Override
        public String getFilename() {
            return "huge.bin";
        }

        @Override
        public String getMimeType() {
            return null;
        }

        @Override
        public long getLength() {
            // 500 × 1024 × 1024 = 524288000 bytes, computed in long because the first factor is a
            // long literal.
            return 500L * 1024 * 1024;
        }

        @Override
        public byte[] getByteArray() {
            // The length is only reported; the content is empty, so nothing of that size is ever
            // held.
            return new byte[0];
        }

        @Override
        public String getString() {
            return "";
        }
    }
}
