/* Stand-in for the platform's group (not the platform's code). */
package org.nuxeo.ecm.platform.usermanager;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;

public class NuxeoGroupImpl implements NuxeoGroup {

    private final String name;

    private List<String> parentGroups = new ArrayList<>();

    public NuxeoGroupImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setParentGroups(List<String> parentGroups) {
        this.parentGroups = parentGroups;
    }

    @Override
    public DocumentModel getModel() {
        // Each call builds a fresh model holding only the name and parent groups, where the
        // platform returns its stored group model.
        DocumentModel model = new DocumentModel("group");
        model.setPropertyValue("group:groupname", name);
        model.setPropertyValue("group:parentGroups", parentGroups.toArray(new String[0]));
        return model;
    }
}
