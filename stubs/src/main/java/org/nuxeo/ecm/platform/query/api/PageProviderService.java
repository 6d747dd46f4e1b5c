/* Stand-in for the platform's page provider service (not the platform's code): named queries with "?" parameters, or where clauses over named parameters. */
package org.nuxeo.ecm.platform.query.api;

import java.util.HashMap;
import java.util.List;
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

    /** The page size asked for, else the definition's, else 0 for all results. */
    public static int pageSize(Element definition, Integer requested) {
        String size = text(definition, "pageSize");
        return requested != null ? requested : size == null ? 0 : Integer.parseInt(size);
    }

    /** One page of the results; all of them when the size is 0. */
    public static <T> List<T> page(List<T> all, int size, Integer index) {
        int from = size <= 0 ? 0 : Math.min((index == null ? 0 : index) * size, all.size());
        return all.subList(from, size <= 0 ? all.size() : Math.min(from + size, all.size()));
    }

    /** The text of a child element of a definition, or null. */
    public static String text(Element definition, String child) {
        return org.nuxeo.ecm.core.schema.SchemaManager.children(definition, child).stream().findFirst()
                                                      .map(e -> e.getTextContent().trim()).orElse(null);
    }
}
