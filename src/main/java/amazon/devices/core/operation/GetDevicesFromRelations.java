/*
 * Returns, as a raw Set, the device ids reported by the input document's AMZDAdapter, adding no
 * filtering or conversion of its own.
 */
package amazon.devices.core.operation;

import amazon.devices.core.adapter.AMZDAdapter;

import java.util.Set;

import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.DocumentModel;

@Operation(id = GetDevicesFromRelations.ID, category = "Document", label = "AMZD.GetDevicesFromRelations", description = "Detect devices in project, fixture and subfolders within")
public class GetDevicesFromRelations {

    public static final String ID = "AMZD.GetDevicesFromRelations";

    @OperationMethod
    public Set run(DocumentModel doc) {
        return doc.getAdapter(AMZDAdapter.class).getDeviceIds();
    }

}
