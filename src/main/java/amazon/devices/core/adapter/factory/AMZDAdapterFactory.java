/*
 * Picks the adapter subclass for a document from its type name, which in turn decides the allowed
 * subtypes and device ids that document reports. Any type not named here gets the base
 * AMZDAdapter. The requested class argument does not affect the choice.
 */
package amazon.devices.core.adapter.factory;

import amazon.devices.core.adapter.AMZDAdapter;
import amazon.devices.core.adapter.AMZFolderAdapter;
import amazon.devices.core.adapter.FixtureAdapter;
import amazon.devices.core.adapter.ProductAdapter;
import amazon.devices.core.adapter.SubFolderAdapter;
import amazon.devices.core.adapter.UserAccessFolderAdapter;
import amazon.devices.core.adapter.YearFolderAdapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class AMZDAdapterFactory implements DocumentAdapterFactory {

    @Override
    public Object getAdapter(DocumentModel doc, Class<?> itf) {
        if ("AMZFolder".equals(doc.getType())) {
            return new AMZFolderAdapter(doc);
        } else if ("Year".equals(doc.getType())) {
            return new YearFolderAdapter(doc);
        }else if("Product".equals(doc.getType())){
            return new ProductAdapter(doc);
        }else if("SubFolder".equals(doc.getType())){
            return new SubFolderAdapter(doc);
        } else if("Fixture".equalsIgnoreCase(doc.getType())){
            return new FixtureAdapter(doc);
        } else if("UserAccessFolder".equals(doc.getType())) {
            return new UserAccessFolderAdapter(doc);
        }
        return new AMZDAdapter(doc);
    }
}
