/*
 * Extends the Nuxeo Elasticsearch document writer so the indexed JSON also carries data gathered
 * from related documents. writeSchemas first writes each requested schema except product_search.
 * It then opens privileged sessions on the document's repository and adds codename and market-name
 * arrays for product documents or documents with relations:product, plus a related-device string
 * and full product objects for related products. Subfolders, asset types and project documents
 * also get a related_project object and external_search fields. getProductIds supplies product
 * ids, which getCodenames and getProducts turn into escaped NXQL IN queries.
 */
package amazon.devices.core.io;

import amazon.devices.core.common.AMZDUtils;
import amazon.devices.core.common.Constant;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.util.DateTimeFormat;
import org.nuxeo.ecm.automation.core.util.JSONPropertyWriter;
import org.nuxeo.ecm.core.api.CloseableCoreSession;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.elasticsearch.io.JsonESDocumentWriter;
import org.nuxeo.runtime.api.Framework;

@Provider
public class JsonESAmazonObjectWriter extends JsonESDocumentWriter {
    private static final Log log = LogFactory.getLog(JsonESAmazonObjectWriter.class);

    private static final String PRODUCT = "product";

    private static final String RELATED_PROJECT = "related_project";

    private static final String PRODUCTS = "products";

    private static final String CODENAMES = "codenames";

    private static final String MARKETNAMES = "marketnames";

    private static final String DEVICES = "devices";

    private static final String MARKETNAMES_AGG = "es:market_names";

    private static final String RELATED_DEVICES_AGG = "es:related_devices";

    private static final String RELATIONS = "relations";

    private static final String NAME_CODENAME = "name_codename";

    /**
     * Product-schema fields left out of the nested product objects written by
     * appendJSONPropertiesAsComplex.
     */
    private static final List<String> NO_INDEXING_FIELDS = Arrays.asList("tminus_week", "supported_device", "device_asset_access_create", "device_asset_access_read");

    /**
     * Fields skipped when building product_search arrays: the NO_INDEXING_FIELDS entries plus the
     * two date fields.
     */
    private static final List<String> NO_PRODUCT_SEARCH_INDEXING_FIELDS = Arrays.asList("tminus_week", "supported_device", "device_asset_access_create", "device_asset_access_read",
            "purchase_date", "production_date");

    /**
     * Only these project-schema fields become external_search arrays.
     */
    private static final List<String> EXTERNAL_INDEXING_FIELDS = Arrays.asList("agencies", "vendors", "retailers");

    /**
     * Writes doc as one JSON object keyed by the unprefixed field names of each listed schema the
     * document has, or JSON null when doc is null. Schemas the document lacks are skipped, and
     * only product-schema fields are filtered through NO_INDEXING_FIELDS.
     */
    public static void appendJSONPropertiesAsComplex(JsonGenerator jg, String[] schemas, DocumentModel doc, Boolean withPrefix) throws IOException {
        if (doc != null) {
            jg.writeStartObject();
            for (String schema : schemas) {
                if (doc.hasSchema(schema)) {
                    Collection<Property> properties = doc.getPropertyObjects(schema);
                    for (Property p : properties) {
                        if (PRODUCT.equals(schema) && NO_INDEXING_FIELDS.contains(p.getField().getName().getLocalName())) {
                            // Ignore field that should not to be indexed
                            continue;
                        }
                        jg.writeFieldName(p.getField().getName().getLocalName());
                        JSONPropertyWriter.writePropertyValue(jg, p, DateTimeFormat.W3C, null);
                    }
                }
            }
            jg.writeEndObject();
        } else {
            jg.writeNull();
        }
    }

    @Override
    protected void writeSchemas(JsonGenerator jg, DocumentModel doc, String[] schemas) throws IOException {
        // A null array or the single wildcard "*" means every schema of the document.
        if (schemas == null || (schemas.length == 1 && "*".equals(schemas[0]))) {
            schemas = doc.getSchemas();
        }
        for (String schema : schemas) {
            // product_search fields are written from the product properties below
            if (!schema.equalsIgnoreCase("product_search")) {
                JsonESDocumentWriter.writeProperties(jg, doc, schema, null);
            }
        }

        // doPrivileged runs these lookups with system rights rather than the caller's; each
        // session is opened on doc's own repository and closed by try-with-resources.
        if (doc.hasSchema(PRODUCT)) {
            Framework.doPrivileged(() -> {
                try (CloseableCoreSession sess = CoreInstance.openCoreSession(doc.getRepositoryName())) {

                    // For a Product document getProductIds returns its own id, so this finds the
                    // codenames whose codename:device points at this product.
                    List<DocumentModel> codenameList = getCodenames(sess, doc);

                    appendCodenamesProperties(doc, jg, codenameList);
                    appendMarketNamesProperties(doc, jg, codenameList);
                    // Only this document is passed, so each product_search array holds just its
                    // own values.
                    appendProductPropertiesToProductSearch(jg, Arrays.asList(doc));
                } catch (IOException e) {
                    log.error(String.format("Could not index related products '%s'.", doc.getPathAsString()), e);
                }
            });
        }

        if (doc.hasSchema(RELATIONS) && (doc.getPropertyValue("relations:product") != null)) {
            Framework.doPrivileged(() -> {
                try (CloseableCoreSession sess = CoreInstance.openCoreSession(doc.getRepositoryName())) {
                    // The same relations:product id list drives both the product query and the
                    // codename query, so the codenames written match the related products.
                    List<DocumentModel> productList = getProducts(sess, doc);
                    appendRelatedDevices(doc, jg, productList);
                    appendProductsProperties(doc, jg, productList);

                    List<DocumentModel> codenameList = getCodenames(sess, doc);
                    appendCodenamesProperties(doc, jg, codenameList);
                    appendMarketNamesProperties(doc, jg, codenameList);

                } catch (IOException e) {
                    log.error(String.format("Could not index related products '%s'.", doc.getPathAsString()), e);
                }
            });
        }

        // Index the project information
        if (("SubFolder".equalsIgnoreCase(doc.getType())) || (Constant.DOCTYPE.ASSET_TYPES.contains(doc.getType()))
                || Arrays.asList(doc.getSchemas()).contains("project")) {
            Framework.doPrivileged(() -> {
                try (CloseableCoreSession sess = CoreInstance.openCoreSession(doc.getRepositoryName())) {
                    DocumentModel projectIndexingJob;
                    // get the project of the asset
                    if (Constant.DOCTYPE.PROJECT_TYPES.contains(doc.getType())) {
                        projectIndexingJob = doc;
                    } else if (doc.isProxy()) {
                        DocumentModel sourceDoc = sess.getSourceDocument(doc.getRef());
                        projectIndexingJob = AMZDUtils.getParentProject(sourceDoc, sess);
                    } else {
                        projectIndexingJob = AMZDUtils.getParentProject(doc, sess);
                    }
                    // Without a project nothing more is written; returning from the lambda only
                    // ends this block.
                    if (projectIndexingJob == null) {
                        return;
                    }
                    // Every schema of the project is copied into related_project.
                    appendProjectProperties(jg, projectIndexingJob, Arrays.asList(projectIndexingJob.getSchemas()));
                    appendExternalPropertiesToExternalSearch(jg, Arrays.asList(projectIndexingJob));
                } catch (IOException e) {
                    log.error(String.format("Could not index related project data '%s'.", doc.getPathAsString()), e);
                }
            });
        }

    }

    /**
     * Writes one flat codenames array: for each codename, its title followed by every non-null
     * name_codename in codename:specific_names. Example: title A with specific names
     * [{name_codename: A1}, {}] yields A, A1.
     */
    private void appendCodenamesProperties(DocumentModel doc, JsonGenerator jg, List<DocumentModel> codenameList) throws IOException {
        jg.writeFieldName(CODENAMES);
        jg.writeStartArray();
        for (DocumentModel codename : codenameList) {
            jg.writeString(codename.getTitle());
            // codename:specific_names
            if (codename.getPropertyValue("codename:specific_names") != null) {
                List<Map<String, Object>> specificNames = (List<Map<String, Object>>) codename.getPropertyValue("codename:specific_names");
                for (Map<String, Object> name : specificNames) {
                    if (name.get(NAME_CODENAME) != null) {
                        jg.writeString((String) name.get(NAME_CODENAME));
                    }
                }
            }
        }
        jg.writeEndArray();
    }

    /**
     * Builds one space-separated string of titles and names, where a name is added only when it
     * differs from the title. Example: products (title Alpha, name alpha-1) and (title X, name X)
     * give "Alpha alpha-1 X ". An empty list writes an empty string.
     */
    private void appendRelatedDevices(DocumentModel doc, JsonGenerator jg, List<DocumentModel> productList) throws IOException {
        StringBuilder deviceName = new StringBuilder();
        for (DocumentModel device : productList) {
            if (device.getTitle().length() > 0) {
                deviceName.append(device.getTitle() + " ");
            }
            if (!device.getTitle().equals(device.getName())) {
                deviceName.append(device.getName() + " ");
            }
        }
        jg.writeStringField(RELATED_DEVICES_AGG, deviceName.toString());
    }

    private void appendMarketNamesProperties(DocumentModel doc, JsonGenerator jg, List<DocumentModel> codenameList) throws IOException {
        // The market names are written twice with the same values, once as marketnames and once
        // under es:market_names; codenames without codename:market_name are skipped in both.
        jg.writeFieldName(MARKETNAMES);
        jg.writeStartArray();
        for (DocumentModel codename : codenameList) {
            String marketName = (String) codename.getPropertyValue("codename:market_name");
            if (marketName != null) {
                jg.writeString(marketName);
            }
        }
        jg.writeEndArray();

        // For the aggregation filter
        jg.writeFieldName(MARKETNAMES_AGG);
        jg.writeStartArray();
        for (DocumentModel codename : codenameList) {
            String marketName = (String) codename.getPropertyValue("codename:market_name");
            if (marketName != null) {
                jg.writeString(marketName);
            }
        }
        jg.writeEndArray();

    }

    private List<DocumentModel> getCodenames(CoreSession session, DocumentModel doc) {
        // A null id array returns an empty list without querying. Example: ids a and b'c are
        // escaped and joined into 'a','b\'c' inside the IN clause.
        String[] productIds = getProductIds(doc);
        if (productIds == null) {
            return new ArrayList<>();
        }
        String joinedIds = String.join("','", escapeIds(productIds));
        return session.query(String.format("SELECT * FROM Codename WHERE codename:device IN (%s) ", "'" + joinedIds + "'"));
    }

    private void appendProductsProperties(DocumentModel doc, JsonGenerator jg, List<DocumentModel> productList) throws IOException {
        appendProductPropertiesToProductSearch(jg, productList);
        jg.writeFieldName(PRODUCTS);
        jg.writeStartArray();
        for (DocumentModel product : productList) {
            appendJSONPropertiesAsComplex(jg, new String[] { "dublincore", "product" }, product, false);
        }
        jg.writeEndArray();
    }

    private List<DocumentModel> getProducts(CoreSession session, DocumentModel doc) {
        // Same id handling as getCodenames, but matches Product documents by ecm:uuid.
        String[] productIds = getProductIds(doc);
        if (productIds == null) {
            return new ArrayList<>();
        }
        String joinedIds = String.join("','", escapeIds(productIds));
        return session.query(String.format("SELECT * FROM Product WHERE ecm:uuid IN (%s) ", "'" + joinedIds + "'"));
    }

    // Escapes backslashes and quotes so the ids can be placed inside NXQL string literals
    private static String[] escapeIds(String[] ids) {
        String[] escaped = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again; String.valueOf turns a null entry into the text null.
            escaped[i] = String.valueOf(ids[i]).replace("\\", "\\\\").replace("'", "\\'");
        }
        return escaped;
    }

    /**
     * Product documents yield their own id; any other type yields relations:product, which may be
     * null and then makes callers return an empty list.
     */
    private String[] getProductIds(DocumentModel doc) {
        if (doc == null) {
            return null;
        }
        if ("Product".equals(doc.getType())) {
            return new String[] { doc.getId() };
        }
        return (String[]) doc.getPropertyValue("relations:product");
    }

    private void appendProjectProperties(JsonGenerator jg, DocumentModel indexingJobDoc, List<String> schemas) throws IOException {

        jg.writeFieldName(RELATED_PROJECT);
        jg.writeStartObject();
        for (String schema : schemas) {
            Collection<Property> properties = indexingJobDoc.getPropertyObjects(schema);
            for (Property p : properties) {
                // Prefixed names such as project:name become keys such as project_name inside
                // related_project.
                jg.writeFieldName(p.getName().replace(":", "_"));
                JSONPropertyWriter.writePropertyValue(jg, p, DateTimeFormat.W3C, null);
            }
        }
        jg.writeEndObject();
    }

    /**
     * The field list comes from the first document's product schema. Each field gets one
     * product_search array that collects every document's values, skipping nulls and spreading
     * list properties into single strings. Example: two products with colors [red] and [blue,
     * green] give product_search:colors [red, blue, green].
     */
    private void appendProductPropertiesToProductSearch(JsonGenerator jg, List<DocumentModel> docs) throws IOException {
        if (docs == null || docs.size() == 0) {
            return;
        }

        Collection<Property> properties = docs.get(0).getPropertyObjects(PRODUCT);
        for (Property p : properties) {
            if (NO_PRODUCT_SEARCH_INDEXING_FIELDS.contains(p.getField().getName().getLocalName())) {
                continue;
            }
            jg.writeArrayFieldStart("product_search:" + p.getField().getName().getLocalName());
            for (DocumentModel doc : docs) {
                if (doc.getPropertyValue(p.getXPath()) == null) {
                    continue;
                }
                if (p.isList()) {
                    for (String item : (String[]) doc.getPropertyValue(p.getXPath())) {
                        jg.writeString(item);
                    }
                } else {
                    jg.writeString((String) doc.getPropertyValue(p.getXPath()));
                }
            }
            jg.writeEndArray();
        }
    }

    /**
     * Flattens the project schema the same way as the product_search helper, but keeps only
     * agencies, vendors and retailers, each as an external_search array; writeSchemas calls it
     * with a single project.
     */
    private void appendExternalPropertiesToExternalSearch(JsonGenerator jg, List<DocumentModel> docs) throws IOException {
        if (docs == null || docs.size() == 0) {
            return;
        }
        Collection<Property> properties = docs.get(0).getPropertyObjects("project");
        for (Property p : properties) {
            if (!EXTERNAL_INDEXING_FIELDS.contains(p.getField().getName().getLocalName())) {
                continue;
            }
            jg.writeArrayFieldStart("external_search:" + p.getField().getName().getLocalName());
            for (DocumentModel doc : docs) {
                if (doc.getPropertyValue(p.getXPath()) == null) {
                    continue;
                }
                if (p.isList()) {
                    for (String item : (String[]) doc.getPropertyValue(p.getXPath())) {
                        jg.writeString(item);
                    }
                } else {
                    jg.writeString((String) doc.getPropertyValue(p.getXPath()));
                }
            }
            jg.writeEndArray();
        }

    }

}
