/* Stand-in for the platform's type service (not the platform's code): schemas read from XSD files, document types and facets from contributions. */
package org.nuxeo.ecm.core.schema;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.schema.types.ListType;
import org.nuxeo.ecm.core.schema.types.Schema;
import org.nuxeo.ecm.core.schema.types.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaManager {

    private static final Map<String, Schema> schemas = new HashMap<>();

    private static final Map<String, DocumentType> types = new HashMap<>();

    private static final Map<String, List<String>> facets = new HashMap<>();

    public static void reset() {
        schemas.clear();
        types.clear();
        facets.clear();
    }

    public static Schema getSchema(String name) {
        return schemas.get(name);
    }

    public static DocumentType getDocumentType(String name) {
        return name == null ? null : types.get(name);
    }

    public static List<String> getFacetSchemas(String facet) {
        return facets.getOrDefault(facet, List.of());
    }

    /** Takes one element of the schema, doctype or facet extension points. */
    public static void contribute(String point, Element element) {
        String name = element.getAttribute("name");
        switch (point) {
        case "schema":
            schemas.put(name, new Schema(name, element.getAttribute("prefix"), readXsd(element.getAttribute("src"))));
            break;
        case "doctype":
            DocumentType type = types.computeIfAbsent(name, n -> new DocumentType(n,
                    element.hasAttribute("extends") ? element.getAttribute("extends") : null));
            for (Element child : children(element, null)) {
                if ("schema".equals(child.getTagName())) {
                    type.schemas.add(child.getAttribute("name"));
                } else if ("facet".equals(child.getTagName())) {
                    type.facets.add(child.getAttribute("name"));
                } else if ("subtypes".equals(child.getTagName())) {
                    children(child, "type").forEach(t -> type.subtypes.add(t.getTextContent().trim()));
                }
            }
            break;
        case "facet":
            List<String> facetSchemas = facets.computeIfAbsent(name, n -> new ArrayList<>());
            children(element, "schema").forEach(s -> facetSchemas.add(s.getAttribute("name")));
            break;
        default:
            throw new NuxeoException("Unknown extension point: " + point);
        }
    }

    private static Map<String, Type> readXsd(String src) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(src)) {
            if (in == null) {
                throw new NuxeoException("No schema file " + src);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            Map<String, Element> named = new HashMap<>();
            children(root, null).stream().filter(e -> e.getTagName().endsWith("Type"))
                                  .forEach(e -> named.put(e.getAttribute("name"), e));
            Map<String, Type> fields = new LinkedHashMap<>();
            for (Element element : children(root, "element")) {
                fields.put(element.getAttribute("name"), typeOf(element, named));
            }
            return fields;
        } catch (NuxeoException e) {
            throw e;
        } catch (Exception e) {
            throw new NuxeoException("Cannot read schema " + src, e);
        }
    }

    /** The type of an element or attribute: a built-in name, a named type, or an inline definition. */
    private static Type typeOf(Element element, Map<String, Element> named) {
        String typeName = local(element.getAttribute("type"));
        Element definition = named.get(typeName);
        if (definition == null && !typeName.isEmpty()) {
            return new Type(builtIn(typeName), null);
        }
        if (definition == null) {
            definition = children(element, null).get(0);
        }
        if ("simpleType".equals(local(definition.getTagName()))) {
            List<Element> list = children(definition, "list");
            if (!list.isEmpty()) {
                return new ListType(new Type(builtIn(local(list.get(0).getAttribute("itemType"))), null));
            }
            // Only the restriction's base type is kept. Facets such as enumeration or maxLength
            // are dropped, while the platform turns them into constraints it checks.
            return new Type(builtIn(local(children(definition, "restriction").get(0).getAttribute("base"))), null);
        }
        List<Element> sequence = children(children(definition, "sequence").get(0), "element");
        if (sequence.size() == 1 && "unbounded".equals(sequence.get(0).getAttribute("maxOccurs"))) {
            return new ListType(typeOf(sequence.get(0), named));
        }
        Map<String, Type> fields = new LinkedHashMap<>();
        sequence.forEach(e -> fields.put(e.getAttribute("name"), typeOf(e, named)));
        return new Type("complex", fields);
    }

    private static String builtIn(String xsdType) {
        switch (xsdType) {
        case "date":
        case "dateTime":
            return "date";
        case "long":
        case "int":
        case "integer":
            return "long";
        case "boolean":
            return "boolean";
        case "content":
            return "blob";
        // Every other XSD type, double and float included, falls back to string here, whereas the
        // platform maps xs:double to a double type.
        default:
            return "string";
        }
    }

    private static String local(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    /** The child elements, all or those of one local name. */
    public static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(local(n.getNodeName())))) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
