/*
 * A Nuxeo runtime component that keeps, for each document type, the source-to-destination property
 * pairs contributed to the metadataToCopy extension point. updateMetadatas copies each source
 * value into its destination on a document of a registered type but does not save it.
 * getNotUpToDateDocuments queries every registered type and returns the documents where some pair
 * differs. Both read a source containing a dot as a field inside a complex property, while a
 * destination is always used as a plain property path.
 */
package amazon.devices.core.services;

import amazon.devices.core.descriptors.MetadataToCopyDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.runtime.model.ComponentInstance;
import org.nuxeo.runtime.model.DefaultComponent;

public class MetadataServiceImpl extends DefaultComponent implements MetadataService {

    private static final Log log = LogFactory.getLog(MetadataServiceImpl.class);

    private static final String EXTENSION_POINT = "metadataToCopy";

    public static final String CONTEXT_MARKET_NAMES_UPDATED = "market_names_updated";

    /**
     * Keyed by document type; each pair holds the source path on the left and the destination path
     * on the right, in contribution order.
     */
    protected Map<String, List<Pair<String,String>>> metadata = new HashMap<>();

    @Override
    public void registerContribution(Object contrib,
                                     String point,
                                     ComponentInstance contributor) {
        if (EXTENSION_POINT.equals(point)) {
            MetadataToCopyDescriptor desc = (MetadataToCopyDescriptor) contrib;
            String docType = desc.getId();
            // Contributions with the same id accumulate. An existing list gets the pair appended
            // in place, so putIfAbsent leaves the map as it is, while a first contribution creates
            // a mutable one-element list that putIfAbsent inserts.
            List<Pair<String,String>> properties = metadata.get(docType);
            if (properties != null) {
                properties.add(desc.getMetadata());
            } else {
                properties = new ArrayList<>(Arrays.asList(desc.getMetadata()));
            }
            metadata.putIfAbsent(docType, properties);
        } else {
            // Any other extension point name fails registration.
            throw new NuxeoException("Unknown extension point: " + point);
        }
    }

    @Override
    public void updateMetadatas(DocumentModel doc) {
        if (doc.isVersion()) {
            return;
        }
        String docType = doc.getType();
        // Scanning stops at the entry whose key equals the document type, so an unregistered type
        // leaves the document unchanged.
        for (Map.Entry<String,List<Pair<String,String>>> entry : metadata.entrySet()) {
            if (docType.equals(entry.getKey())) {
                for (Pair<String,String> property : entry.getValue()) {
                    setPropertyEvenComplex(doc, property.getLeft(), property.getRight());
                }
                break;
            }
        }
    }

    @Override
    public List<DocumentModel> getNotUpToDateDocuments(CoreSession session) {
        List<DocumentModel> notUpToDate = new ArrayList<>();
        for (Map.Entry<String,List<Pair<String,String>>> entry : metadata.entrySet()) {
            // One query per registered type; excluding versions and trashed documents keeps the
            // result to live copies, matching the version skip in updateMetadatas.
            String query = String.format("SELECT * FROM Document WHERE ecm:primaryType = '%s' AND ecm:isVersion = 0 AND ecm:isTrashed = 0",
                    entry.getKey());
            List<DocumentModel> docs = session.query(query);
            List<DocumentModel> docsFiltered = docs.stream()
                    .filter(doc -> {
                        boolean isNotUpToDate = false;
                        // A document is kept when any one of its pairs differs.
                        for (Pair<String,String> property : entry.getValue()) {
                            if (!arePropertiesEvenComplexEqual(doc, property.getLeft(), property.getRight())) {
                                isNotUpToDate = true;
                            }
                        }
                        return isNotUpToDate;
                    })
                    .collect(Collectors.toList());
            notUpToDate.addAll(docsFiltered);
        }
        return notUpToDate;
    }

    private void setPropertyEvenComplex(DocumentModel doc, String source, String destination) {
        try {
            Serializable sourceValue;
            // The split is at the first dot: source "a:b.c" reads map key "c" of complex property
            // "a:b", and "a.b.c" reads key "b.c" of "a".
            if (source.contains(".")) {
                String sourceBase = source.substring(0, source.indexOf("."));
                String sourceComplex = source.substring(source.indexOf(".") + 1);
                Map<Object, Serializable> complexProperty = (Map<Object, Serializable>) doc.getPropertyValue(sourceBase);
                // A missing complex property copies as a null source.
                sourceValue = complexProperty != null ? complexProperty.get(sourceComplex) : null;
            } else {
                sourceValue = doc.getPropertyValue(source);
            }
            doc.setPropertyValue(destination, sourceValue);
        } catch (Exception e) {
            // A failing pair is only logged, so updateMetadatas goes on with the next pair.
            log.error("setPropertyEvenComplex needs valids metadata.", e);
        }
    }

    private boolean arePropertiesEvenComplexEqual(DocumentModel doc, String source, String destination) {
        Object destinationValue;
        Object sourceValue = null;
        String sourceBase;
        String sourceComplex;
        try {
            destinationValue = doc.getPropertyValue(destination);
            if (source.contains(".")) {
                sourceBase = source.substring(0, source.indexOf("."));
                sourceComplex = source.substring(source.indexOf(".") + 1);
                Map<Object, Object> complexProperty = (Map<Object, Object>) doc.getPropertyValue(sourceBase);
                if (complexProperty != null) {
                    sourceValue = complexProperty.get(sourceComplex);
                }
            } else {
                sourceValue = doc.getPropertyValue(source);
            }
            // Two nulls count as equal; otherwise the source value's equals decides, so a null
            // source against a set destination counts as differing.
            return (sourceValue == null && destinationValue == null) ||
                   (sourceValue != null && sourceValue.equals(destinationValue));
        } catch (Exception e) {
            log.warn("arePropertiesEvenComplexEqual needs valids metadata.", e);
            // A failed read counts as a difference, which places the document in the
            // not-up-to-date list.
            return false;
        }
    }

}
