package amazon.devices.core.adapter;

import java.util.Collection;
import java.util.stream.Collectors;

import org.nuxeo.ecm.core.api.DocumentModel;

public class YearFolderAdapter extends AMZDAdapter {

    public YearFolderAdapter(DocumentModel doc) {
        super(doc);
    }

    @Override
    public Collection<String> getAllowedSubtypes() {
        // The parent type's subtypes minus Year, so a Year never offers another Year as a child.
        return doc.getCoreSession().getParentDocument(doc.getRef()).getDocumentType().getSubtypes().stream()
                .filter(type -> !"Year".equals(type))
                .collect(Collectors.toList());
    }
}
