/* Stand-in for the platform's stored document (not the platform's code): the record the in-memory repository keeps. */
package org.nuxeo.ecm.core.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.core.schema.DocumentType;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.schema.types.Schema;
import org.nuxeo.ecm.core.schema.types.Type;

public class Document {

    public final String id;

    public String name;

    public String parentId;

    public final String type;

    /** Facets added to this document beyond those of its type. */
    public final Set<String> facets = new LinkedHashSet<>();

    public final Map<String, Serializable> data = new HashMap<>();

    public ACPImpl acp;

    public String lifeCycle = "project";

    public boolean trashed;

    public boolean version;

    public boolean proxy;

    /** For a version its live document, for a proxy the document it shows. */
    public String sourceId;

    public int major;

    public int minor;

    /** A route's workflow variables. */
    public final Map<String, Serializable> variables = new HashMap<>();

    public Document(String id, String name, String parentId, String type) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.type = type;
    }

    public DocumentType getType() {
        DocumentType documentType = SchemaManager.getDocumentType(type);
        if (documentType == null) {
            throw new NuxeoException("Unknown document type: " + type);
        }
        return documentType;
    }

    public String getRepositoryName() {
        return "default";
    }

    public boolean hasFacet(String facet) {
        return facets.contains(facet) || getType().getFacets().contains(facet);
    }

    /** The document whose data this one shows: itself, or a proxy's target. */
    public Document dataSource() {
        return proxy ? Repository.get(sourceId).dataSource() : this;
    }

    public Serializable getValue(String xpath) {
        return dataSource().data.get(resolve(schemaNames(type, facets), xpath).getKey());
    }

    public static Set<String> schemaNames(String type, Set<String> facets) {
        Set<String> names = new LinkedHashSet<>(SchemaManager.getDocumentType(type).getSchemaNames());
        facets.forEach(facet -> names.addAll(SchemaManager.getFacetSchemas(facet)));
        return names;
    }

    /** The stored key ("prefix:field") and type of an xpath given with the schema's prefix or name. */
    public static Map.Entry<String, Type> resolve(Set<String> schemaNames, String xpath) {
        int colon = xpath.indexOf(':');
        for (String schemaName : schemaNames) {
            Schema schema = SchemaManager.getSchema(schemaName);
            if (schema == null) {
                continue;
            }
            String field = null;
            if (colon > 0 && (xpath.substring(0, colon).equals(schema.getPrefix())
                    || xpath.substring(0, colon).equals(schema.getName()))) {
                field = xpath.substring(colon + 1);
            } else if (colon < 0 && schema.getFields().containsKey(xpath)) {
                field = xpath;
            }
            if (field != null && schema.getFields().containsKey(field)) {
                return Map.entry(schema.getPrefix() + ":" + field, schema.getFields().get(field));
            }
        }
        throw new NuxeoException("Property not found: " + xpath);
    }
}
