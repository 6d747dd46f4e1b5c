/* Stand-in for the platform's workflow route adapter (not the platform's code): the route document's live variables. */
package org.nuxeo.ecm.platform.routing.core.impl;

import java.io.Serializable;
import java.util.Map;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.model.Repository;

public class GraphRoute {

    private final DocumentModel doc;

    public GraphRoute(DocumentModel doc) {
        this.doc = doc;
    }

    /** The variables as stored: changes persist across calls on the same route. */
    public Map<String, Serializable> getVariables() {
        return Repository.get(doc.getId()).variables;
    }

    public String getModelName() {
        return doc.getName();
    }
}
