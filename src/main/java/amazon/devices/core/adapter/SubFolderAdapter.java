package amazon.devices.core.adapter;

import java.util.Collection;

import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * A SubFolder follows its parent: it allows what the parent's adapter allows, and its device ids
 * are merged with the parent's as for a Fixture.
 */
public class SubFolderAdapter extends FixtureAdapter {

    public SubFolderAdapter(DocumentModel doc) {
        super(doc);
    }

    @Override
    public Collection<String> getAllowedSubtypes() {
        return doc.getCoreSession().getParentDocument(doc.getRef()).getAdapter(AMZDAdapter.class).getAllowedSubtypes();
    }
}
