/*
 * Lets a user access folder accept the same child types as its parent's document type, minus
 * UserAccessFolder itself, so one such folder cannot be created directly inside another through
 * this list.
 */
package amazon.devices.core.adapter;

import java.util.Collection;
import java.util.stream.Collectors;

import org.nuxeo.ecm.core.api.DocumentModel;

public class UserAccessFolderAdapter extends AMZDAdapter {
    public UserAccessFolderAdapter(DocumentModel doc) {
        super(doc);
    }

    @Override
    public Collection<String> getAllowedSubtypes() {
        return doc.getCoreSession().getParentDocument(doc.getRef())
                .getDocumentType()
                .getSubtypes()
                .stream()
                .filter(type-> !"UserAccessFolder".equals(type))
                .collect(Collectors.toList());
    }
}
