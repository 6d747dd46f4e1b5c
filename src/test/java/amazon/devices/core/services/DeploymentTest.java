package amazon.devices.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.devices.core.adapter.AMZDAdapter;
import amazon.devices.core.adapter.factory.AMZDAdapterFactory;
import amazon.devices.core.download.CustomDownloadServiceImpl;
import amazon.devices.core.io.AMZDFolderImporter;
import amazon.devices.core.io.JsonESAmazonObjectWriter;
import amazon.devices.core.security.policies.RetailCountrySecurityPolicy;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.io.download.DownloadService;
import org.nuxeo.ecm.core.io.registry.MarshallerRegistry;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.security.SecurityService;
import org.nuxeo.ecm.platform.filemanager.api.FileManager;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.Host;
import org.nuxeo.runtime.api.Framework;

class DeploymentTest {

    @Test
    void bundleRegistersEveryPartThroughItsManifest() throws Exception {
        Host.start();
        AutomationService automation = Framework.getService(AutomationService.class);
        File operations = new File("src/main/java/amazon/devices/core/operation");
        for (String file : operations.list()) {
            Class<?> type = Class.forName("amazon.devices.core.operation." + file.replace(".java", ""));
            String id = (String) type.getField("ID").get(null);
            assertEquals(type, automation.getOperation(id), id);
        }
        assertEquals(23, operations.list().length);
        assertEquals(18, Framework.getService(EventService.class).getListenerNames().size());
        assertInstanceOf(AMZDAdapterFactory.class, DocumentModel.ADAPTERS.get(AMZDAdapter.class));
        assertEquals(List.of("documentSize", "relatedDevices"), Framework.getService(MarshallerRegistry.class)
                .getEnrichers().stream().map(e -> e.getName()).collect(Collectors.toList()));
        assertInstanceOf(JsonESAmazonObjectWriter.class, Framework.getService(ElasticSearchService.class).getWriter());
        assertInstanceOf(RetailCountrySecurityPolicy.class, Framework.getService(SecurityService.class).getPolicies().get(0));
        assertInstanceOf(AMZDFolderImporter.class, Framework.getService(FileManager.class).getFolderImporter());
        assertInstanceOf(CustomDownloadServiceImpl.class, Framework.getService(DownloadService.class));
        assertTrue(SchemaManager.getDocumentType("CreativeAsset").getSchemaNames().contains("approval"));
    }

    @Test
    void metadataToCopyContributionsReachTheServiceAndUnknownPointsFail() {
        Host.start();
        Host.deploy("metadata-contrib.xml");
        MetadataServiceImpl service = (MetadataServiceImpl) Framework.getService(MetadataService.class);
        assertEquals(List.of(Pair.of("dc:title", "dc:description"),
                Pair.of("picture:info.format", "dc:format")), service.metadata.get("CreativeAsset"));
        assertThrows(NuxeoException.class, () -> Host.deploy("unknown-point-contrib.xml"));
    }
}
