/* Stand-in for the platform's document model (not the platform's code): a detached copy of a stored document, written back through its session. */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.schema.DocumentType;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.schema.types.Schema;
import org.nuxeo.ecm.core.schema.types.Type;

public class DocumentModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Adapter factories by adapter class, as the adapter service holds them. */
    public static final Map<Class<?>, DocumentAdapterFactory> ADAPTERS = new HashMap<>();

    String id;

    String name;

    String parentPath;

    String path;

    final String type;

    final Set<String> facets = new LinkedHashSet<>();

    final Map<String, Serializable> data = new HashMap<>();

    /** The keys set since the model was read: only those are written back on save. */
    final Set<String> dirty = new LinkedHashSet<>();

    String lifeCycle = "project";

    boolean version;

    boolean proxy;

    boolean trashed;

    String versionLabel;

    DocumentRef parentRef;

    final Map<String, Serializable> contextData = new HashMap<>();

    transient CoreSession session;

    /** A model not yet created in any repository. */
    public DocumentModel(String type) {
        this.type = type;
        if (SchemaManager.getDocumentType(type) == null) {
            throw new NuxeoException("Unknown document type: " + type);
        }
    }

    /** A detached copy of a stored document, bound to a session. */
    DocumentModel(Document doc, String path, CoreSession session) {
        this(doc.type);
        this.id = doc.id;
        this.name = doc.name;
        this.path = path;
        this.facets.addAll(doc.facets);
        doc.dataSource().data.forEach((k, v) -> data.put(k, copy(v)));
        this.lifeCycle = doc.lifeCycle;
        this.version = doc.version;
        this.proxy = doc.proxy;
        this.trashed = doc.trashed;
        this.versionLabel = doc.major + "." + doc.minor;
        this.parentRef = doc.parentId == null ? null : new IdRef(doc.parentId);
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    static Serializable copy(Serializable value) {
        if (value instanceof Object[]) {
            return ((Object[]) value).clone();
        }
        if (value instanceof List) {
            List<Serializable> list = new ArrayList<>();
            ((List<Serializable>) value).forEach(item -> list.add(copy(item)));
            return (Serializable) list;
        }
        if (value instanceof Map) {
            Map<String, Serializable> map = new LinkedHashMap<>();
            ((Map<String, Serializable>) value).forEach((k, v) -> map.put(k, copy(v)));
            return (Serializable) map;
        }
        return value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public DocumentType getDocumentType() {
        return SchemaManager.getDocumentType(type);
    }

    public String getTitle() {
        Serializable title = hasSchema("dublincore") ? getPropertyValue("dc:title") : null;
        return title == null ? name : title.toString();
    }

    public DocumentRef getRef() {
        return id == null ? null : new IdRef(id);
    }

    public DocumentRef getParentRef() {
        return parentRef;
    }

    public String getPathAsString() {
        return path;
    }

    public void setPathInfo(String parentPath, String name) {
        this.parentPath = parentPath;
        this.name = name;
    }

    public String getRepositoryName() {
        // Always "default" in this stub, whereas the platform gives the name of the repository the
        // document was read from.
        return "default";
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public NuxeoPrincipal getPrincipal() {
        return session == null ? null : session.getPrincipal();
    }

    public String[] getSchemas() {
        return Document.schemaNames(type, facets).toArray(new String[0]);
    }

    public boolean hasSchema(String schema) {
        return Document.schemaNames(type, facets).contains(schema);
    }

    public Set<String> getFacets() {
        Set<String> all = new LinkedHashSet<>(getDocumentType().getFacets());
        all.addAll(facets);
        return all;
    }

    public boolean hasFacet(String facet) {
        return getFacets().contains(facet);
    }

    public boolean addFacet(String facet) {
        return facets.add(facet);
    }

    public boolean isFolder() {
        return hasFacet("Folderish");
    }

    public boolean isVersion() {
        return version;
    }

    public boolean isProxy() {
        return proxy;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public String getVersionLabel() {
        return versionLabel;
    }

    public String getCurrentLifeCycleState() {
        return lifeCycle;
    }

    /**
     * Always returns true in this stub, whatever the session did with the transition; the platform
     * returns whether the transition was followed.
     */
    public boolean followTransition(String transition) {
        session.followTransition(getRef(), transition);
        DocumentModel stored = session.getDocument(getRef());
        lifeCycle = stored.lifeCycle;
        trashed = stored.trashed;
        return true;
    }

    private Map.Entry<String, Type> resolve(String xpath) {
        return Document.resolve(Document.schemaNames(type, facets), xpath);
    }

    public Serializable getPropertyValue(String xpath) {
        return data.get(resolve(xpath).getKey());
    }

    public void setPropertyValue(String xpath, Serializable value) {
        Map.Entry<String, Type> field = resolve(xpath);
        data.put(field.getKey(), field.getValue().normalize(value));
        dirty.add(field.getKey());
    }

    public Property getProperty(String xpath) {
        Map.Entry<String, Type> field = resolve(xpath);
        String key = field.getKey();
        int colon = key.indexOf(':');
        return new Property(this, key.substring(0, colon), key.substring(colon + 1), field.getValue());
    }

    public Object getProperty(String schemaName, String name) {
        return getPropertyValue(schemaName + ":" + name);
    }

    public void setProperty(String schemaName, String name, Object value) {
        setPropertyValue(schemaName + ":" + name, (Serializable) value);
    }

    /** Every field of the schema by local name, unset ones as null. */
    public Map<String, Object> getProperties(String schemaName) {
        Map<String, Object> properties = new LinkedHashMap<>();
        Schema schema = SchemaManager.getSchema(schemaName);
        schema.getFields().keySet().forEach(f -> properties.put(f, data.get(schema.getPrefix() + ":" + f)));
        return properties;
    }

    public Collection<Property> getPropertyObjects(String schemaName) {
        List<Property> properties = new ArrayList<>();
        Schema schema = SchemaManager.getSchema(schemaName);
        schema.getFields().forEach((f, t) -> properties.add(new Property(this, schema.getPrefix(), f, t)));
        return properties;
    }

    /** Takes the source's values for the schemas both documents have. */
    public void copyContent(DocumentModel source) {
        for (String schemaName : source.getSchemas()) {
            if (hasSchema(schemaName)) {
                Schema schema = SchemaManager.getSchema(schemaName);
                schema.getFields().keySet().forEach(f -> {
                    String key = schema.getPrefix() + ":" + f;
                    data.put(key, copy(source.data.get(key)));
                    dirty.add(key);
                });
            }
        }
    }

    public void putContextData(String key, Serializable value) {
        contextData.put(key, value);
    }

    public ACP getACP() {
        return session.getACP(getRef());
    }

    public void setACP(ACP acp, boolean overwrite) {
        session.setACP(getRef(), acp, overwrite);
    }

    public <T> T getAdapter(Class<T> itf) {
        DocumentAdapterFactory factory = ADAPTERS.get(itf);
        return factory == null ? null : itf.cast(factory.getAdapter(this, itf));
    }

    @Override
    public String toString() {
        return type + ":" + (path != null ? path : name);
    }
}
