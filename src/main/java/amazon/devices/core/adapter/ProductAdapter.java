/*
 * Decides whether the current user may create DeviceAsset documents under a product. Members of
 * Device_Manager and administrators always may. Other users must appear in the product's
 * device_asset_access_create list, either by user name or through a group listed there that they
 * belong to. The result is either a one-element list or an empty one.
 */
package amazon.devices.core.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class ProductAdapter extends AMZDAdapter {

    public ProductAdapter(DocumentModel doc) {
        super(doc);
    }

    @Override
    public Collection<String> getAllowedSubtypes() {
        List<String> subtypes = new ArrayList<>();
        NuxeoPrincipal user = doc.getCoreSession().getPrincipal();
        if(user.isMemberOf("Device_Manager") || user.isAdministrator()){
            subtypes.add("DeviceAsset");
        }else{
            if(doc.getPropertyValue("product:device_asset_access_create")!=null) {
                // The property is read as a String array whose entries may be user names or group
                // names; a missing property leaves the list empty.
                List<String> createUserGroups = Arrays.asList((String[]) doc.getPropertyValue("product:device_asset_access_create"));
                if(!createUserGroups.isEmpty()){
                    if(createUserGroups.contains(user.getName())){
                        subtypes.add("DeviceAsset");
                    }else {
                        // Entries that do not resolve to a group are skipped, and the loop stops
                        // at the first group the user belongs to, so DeviceAsset is added only
                        // once.
                        UserManager userManager = Framework.getService(UserManager.class);
                        for (String userOrGroup : createUserGroups) {
                            NuxeoGroup group = userManager.getGroup(userOrGroup);
                            if (group != null && user.isMemberOf(group.getName())) {
                                subtypes.add("DeviceAsset");
                                break;
                            }
                        }
                    }
                }
            }
        }
        return subtypes;
    }
}
