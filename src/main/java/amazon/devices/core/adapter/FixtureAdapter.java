/*
 * Builds a fixture's device id set from its own ids plus the ids reported by its parent document's
 * adapter, so a fixture also carries the ids of the folder holding it.
 */
package amazon.devices.core.adapter;

import java.util.Set;

import org.nuxeo.ecm.core.api.DocumentModel;

public class FixtureAdapter extends AMZDAdapter {


    public FixtureAdapter(DocumentModel doc) {
        super(doc);
    }

    @Override
    public Set<String> getDeviceIds() {
        Set<String> deviceIds = super.getDeviceIds();
        AMZDAdapter folderAdapter = doc.getCoreSession()
                .getParentDocument(doc.getRef())
                .getAdapter(AMZDAdapter.class);
        deviceIds.addAll(folderAdapter.getDeviceIds());
        return deviceIds;
    }
}
