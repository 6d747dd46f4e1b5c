/*
 * Works out which child types a folder accepts by looking one level up. Only when the parent's
 * dc:title is exactly "Devices" may Product documents be created inside; otherwise the list stays
 * empty.
 */
package amazon.devices.core.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

public class AMZFolderAdapter extends AMZDAdapter {

    private static final String DEVICES = "Devices";

    public AMZFolderAdapter(DocumentModel doc) {
        super(doc);
    }

    @Override
    public Collection<String> getAllowedSubtypes() {
        List<String> subtypes = new ArrayList<>();
        CoreSession session = doc.getCoreSession();
        DocumentModel deviceType = session.getParentDocument(doc.getRef());
        // A parent without a title fails this equals check and yields no subtypes.
        if (DEVICES.equals(deviceType.getPropertyValue("dc:title"))) {
            subtypes.add("Product");
        }
        return subtypes;
    }
}
