/* Stand-in for the platform's page provider service (not the platform's code): named queries with "?" parameters, or where clauses over named parameters. */
package org.nuxeo.ecm.platform.query.api;

import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.w3c.dom.Element;

public class PageProviderService {

    private final Map<String, Element> definitions = new HashMap<>();

    public void register(Element definition) {
        definitions.put(definition.getAttribute("name"), definition);
    }

    public Element getDefinition(String name) {
        Element definition = definitions.get(name);
        if (definition == null) {
            throw new NuxeoException("No page provider " + name);
        }
        return definition;
    }

    /** The text of a child element of a definition, or null. */
    public static String text(Element definition, String child) {
        return org.nuxeo.ecm.core.schema.SchemaManager.children(definition, child).stream().findFirst()
                                                      .map(e -> e.getTextContent().trim()).orElse(null);
    }
}
