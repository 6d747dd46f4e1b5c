/* Stand-in for the platform's document type (not the platform's code): schemas, facets and allowed subtypes. */
package org.nuxeo.ecm.core.schema;

import java.util.LinkedHashSet;
import java.util.Set;

public class DocumentType {

    private final String name;

    final String superType;

    final Set<String> schemas = new LinkedHashSet<>();

    final Set<String> facets = new LinkedHashSet<>();

    final Set<String> subtypes = new LinkedHashSet<>();

    DocumentType(String name, String superType) {
        this.name = name;
        this.superType = superType;
    }

    /** Own and inherited schemas, then those of the facets. */
    public Set<String> getSchemaNames() {
        Set<String> all = new LinkedHashSet<>();
        DocumentType parent = SchemaManager.getDocumentType(superType);
        if (parent != null) {
            all.addAll(parent.getSchemaNames());
        }
        all.addAll(schemas);
        getFacets().forEach(facet -> all.addAll(SchemaManager.getFacetSchemas(facet)));
        return all;
    }

    public Set<String> getFacets() {
        Set<String> all = new LinkedHashSet<>();
        DocumentType parent = SchemaManager.getDocumentType(superType);
        if (parent != null) {
            all.addAll(parent.getFacets());
        }
        all.addAll(facets);
        return all;
    }

    public Set<String> getSubtypes() {
        return subtypes;
    }

    /** Whether this type is the given one or derives from it. */
    public boolean isA(String typeName) {
        DocumentType parent = SchemaManager.getDocumentType(superType);
        return name.equals(typeName) || (parent != null && parent.isA(typeName));
    }
}
