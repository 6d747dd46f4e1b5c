package amazon.devices.core.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * Base adapter, returned by the adapter factory for every type without a dedicated one.
 */
public class AMZDAdapter {

    protected DocumentModel doc;

    public AMZDAdapter(DocumentModel doc) {
        this.doc = doc;
    }

    /**
     * The subtypes declared for the document's own type.
     */
    public Collection<String> getAllowedSubtypes() {
        return new ArrayList<>(doc.getDocumentType().getSubtypes());
    }

    /**
     * A new, mutable set of the relations:product ids; empty without the relations schema or a value.
     */
    public Set<String> getDeviceIds() {
        Set<String> deviceIds = new HashSet<>();
        if (doc.hasSchema("relations") && doc.getPropertyValue("relations:product") != null) {
            deviceIds.addAll(Arrays.asList((String[]) doc.getPropertyValue("relations:product")));
        }
        return deviceIds;
    }
}
