/* Stand-in for the platform's repository session (not the platform's code): reads and writes the in-memory repository as one principal, fires the document events. */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.nuxeo.ecm.core.api.event.DocumentEventTypes;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.model.Repository;
import org.nuxeo.ecm.core.query.sql.SQLQueryParser;
import org.nuxeo.ecm.core.query.sql.model.Predicate;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;
import org.nuxeo.ecm.core.security.SecurityService;
import org.nuxeo.ecm.core.versioning.VersioningService;
import org.nuxeo.runtime.api.Framework;

public class CoreSession {

    private final NuxeoPrincipal principal;

    private final boolean system;

    public CoreSession(NuxeoPrincipal principal, boolean system) {
        this.principal = principal;
        this.system = system;
    }

    public NuxeoPrincipal getPrincipal() {
        return principal;
    }

    public String getRepositoryName() {
        // Fixed value: the platform's session returns the name of the repository it was opened on,
        // and the factory here ignores that name.
        return "default";
    }

    private DocumentModel model(Document doc) {
        return new DocumentModel(doc, Repository.pathOf(doc), this);
    }

    private DocumentModelList models(List<Document> docs) {
        return docs.stream().map(this::model).collect(Collectors.toCollection(DocumentModelListImpl::new));
    }

    private void fire(String eventName, DocumentModel doc, Map<String, Serializable> properties) {
        EventService eventService = Framework.getService(EventService.class);
        if (eventService != null) {
            DocumentEventContext ctx = new DocumentEventContext(this, principal, doc);
            ctx.setProperties(properties);
            eventService.fireEvent(ctx.newEvent(eventName));
        }
    }

    /**
     * There is no Read permission check here, even for a session that is not a system one, while
     * the platform throws a security exception in that case.
     */
    public DocumentModel getDocument(DocumentRef ref) {
        return model(Repository.resolve(ref));
    }

    public DocumentModelList getDocuments(DocumentRef[] refs) {
        DocumentModelList docs = new DocumentModelListImpl();
        for (DocumentRef ref : refs) {
            docs.add(getDocument(ref));
        }
        return docs;
    }

    public DocumentModelList getChildren(DocumentRef parent) {
        return models(Repository.children(Repository.resolve(parent).id));
    }

    public DocumentModelList getChildren(DocumentRef parent, String type) {
        return models(Repository.children(Repository.resolve(parent).id).stream()
                .filter(d -> d.type.equals(type)).collect(Collectors.toList()));
    }

    public DocumentModelIterator getChildrenIterator(DocumentRef parent) {
        java.util.Iterator<DocumentModel> it = getChildren(parent).iterator();
        return new DocumentModelIterator() {

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public DocumentModel next() {
                return it.next();
            }
        };
    }

    public DocumentModel getChild(DocumentRef parent, String name) {
        Document child = Repository.child(Repository.resolve(parent).id, name);
        if (child == null) {
            throw new DocumentNotFoundException(parent + "/" + name);
        }
        return model(child);
    }

    public boolean hasChild(DocumentRef parent, String name) {
        return Repository.child(Repository.resolve(parent).id, name) != null;
    }

    public boolean hasChildren(DocumentRef ref) {
        return !Repository.children(Repository.resolve(ref).id).isEmpty();
    }

    public DocumentModel getParentDocument(DocumentRef ref) {
        Document doc = Repository.resolve(ref);
        return doc.parentId == null ? null : model(Repository.get(doc.parentId));
    }

    public boolean exists(DocumentRef ref) {
        return Repository.exists(ref);
    }

    public boolean isTrashed(DocumentRef ref) {
        return Repository.resolve(ref).trashed;
    }

    public DocumentModel createDocumentModel(String type) {
        DocumentModel doc = new DocumentModel(type);
        doc.session = this;
        fire(DocumentEventTypes.EMPTY_DOCUMENT_MODEL_CREATED, doc, Map.of());
        return doc;
    }

    public DocumentModel createDocumentModel(String parentPath, String name, String type) {
        DocumentModel doc = new DocumentModel(type);
        doc.session = this;
        doc.setPathInfo(parentPath, name);
        fire(DocumentEventTypes.EMPTY_DOCUMENT_MODEL_CREATED, doc, Map.of("parentPath", parentPath));
        return doc;
    }

    /**
     * Only documentCreated is fired, with no permission check, while the platform also checks
     * AddChildren and fires aboutToCreate first.
     */
    public DocumentModel createDocument(DocumentModel model) {
        Document parent = Repository.resolve(new PathRef(model.parentPath));
        String name = model.name == null || model.name.isEmpty() ? model.type : model.name;
        Document doc = Repository.add(parent.id, Repository.freeName(parent.id, name), model.type);
        doc.facets.addAll(model.facets);
        model.data.forEach((k, v) -> doc.data.put(k, DocumentModel.copy(v)));
        DocumentModel created = model(doc);
        fire(DocumentEventTypes.DOCUMENT_CREATED, model(doc), Map.of());
        return created;
    }

    /**
     * Only documentModified is fired here, where the platform fires beforeDocumentModification
     * before writing and documentModified after.
     */
    public DocumentModel saveDocument(DocumentModel model) {
        Document doc = Repository.resolve(model.getRef());
        Document target = doc.dataSource();
        model.dirty.forEach(k -> target.data.put(k, DocumentModel.copy(model.data.get(k))));
        model.dirty.clear();
        doc.facets.addAll(model.facets);
        Serializable option = model.contextData.remove(VersioningService.VERSIONING_OPTION);
        if (option == VersioningOption.MINOR || option == VersioningOption.MAJOR) {
            checkIn(model.getRef(), (VersioningOption) option, null);
        }
        fire(DocumentEventTypes.DOCUMENT_MODIFIED, model(doc), Map.of());
        return model(doc);
    }

    /** Nothing to flush: every write reaches the repository at once. */
    public void save() {
    }

    /**
     * There is no permission check and no event here, unlike the platform, which checks Remove and
     * fires aboutToRemove and documentRemoved.
     */
    public void removeDocument(DocumentRef ref) {
        Repository.remove(Repository.resolve(ref));
    }

    public void removeDocuments(DocumentRef[] refs) {
        for (DocumentRef ref : refs) {
            removeDocument(ref);
        }
    }

    /**
     * No events are fired on a move here, where the platform fires aboutToMove and documentMoved.
     */
    public DocumentModel move(DocumentRef src, DocumentRef dst, String name) {
        Document doc = Repository.resolve(src);
        Document folder = Repository.resolve(dst);
        doc.name = Repository.freeName(folder.id, name == null ? doc.name : name);
        doc.parentId = folder.id;
        return model(doc);
    }

    public DocumentModelList query(String nxql) {
        return query(SQLQueryParser.parse(nxql));
    }

    /** Runs a parsed query, through the security policies' transformers unless the session is a system one. */
    public DocumentModelList query(SQLQuery query) {
        if (!system) {
            for (SQLQuery.Transformer transformer : Framework.getService(SecurityService.class).getQueryTransformers()) {
                query = transformer.transform(principal, query);
            }
        }
        SQLQuery q = query;
        List<Document> docs = Repository.all().stream().filter(q::matches).collect(Collectors.toList());
        if (q.orderBy != null) {
            String[] order = q.orderBy.split(" ");
            Comparator<Document> comparator = Comparator.comparing(
                    d -> Predicate.values(d, order[0]).stream().findFirst().orElse(""));
            docs.sort(order.length > 1 ? comparator.reversed() : comparator);
        }
        int from = (int) Math.min(q.offset, docs.size());
        int to = q.limit > 0 ? (int) Math.min(from + q.limit, docs.size()) : docs.size();
        return models(docs.subList(from, to));
    }

    private static Document live(Document doc) {
        return doc.proxy || doc.version ? live(Repository.get(doc.sourceId)) : doc;
    }

    /**
     * The comment argument is ignored here, while the platform stores it as the version's check-in
     * comment.
     */
    public DocumentRef checkIn(DocumentRef ref, VersioningOption option, String comment) {
        Document doc = live(Repository.resolve(ref));
        if (option == VersioningOption.MAJOR) {
            doc.major++;
            doc.minor = 0;
        } else {
            doc.minor++;
        }
        Document version = Repository.add(null, doc.name, doc.type);
        version.version = true;
        version.sourceId = doc.id;
        version.facets.addAll(doc.facets);
        doc.data.forEach((k, v) -> version.data.put(k, DocumentModel.copy(v)));
        version.major = doc.major;
        version.minor = doc.minor;
        version.lifeCycle = doc.lifeCycle;
        return new IdRef(version.id);
    }

    public DocumentModel publishDocument(DocumentModel doc, DocumentModel section) {
        return publishDocument(doc, section, true);
    }

    /** Publishes a new version of the live document as a proxy in the section, replacing its older proxies there when overwrite is set. */
    public DocumentModel publishDocument(DocumentModel doc, DocumentModel section, boolean overwrite) {
        Document live = live(Repository.resolve(doc.getRef()));
        DocumentRef version = checkIn(new IdRef(live.id), VersioningOption.MINOR, null);
        if (overwrite) {
            getProxies(new IdRef(live.id), section.getRef()).forEach(p -> removeDocument(p.getRef()));
        }
        return createProxy(version, section.getRef());
    }

    public DocumentModel createProxy(DocumentRef docRef, DocumentRef folderRef) {
        Document target = Repository.resolve(docRef);
        Document folder = Repository.resolve(folderRef);
        Document proxy = Repository.add(folder.id, Repository.freeName(folder.id, target.name), target.type);
        proxy.proxy = true;
        proxy.sourceId = target.id;
        proxy.lifeCycle = target.lifeCycle;
        return model(proxy);
    }

    public DocumentModelList getProxies(DocumentRef docRef, DocumentRef folderRef) {
        Document live = live(Repository.resolve(docRef));
        String folderId = folderRef == null ? null : Repository.resolve(folderRef).id;
        return models(Repository.all().stream()
                .filter(d -> d.proxy && live(d) == live && (folderId == null || folderId.equals(d.parentId)))
                .collect(Collectors.toList()));
    }

    public DocumentModel getSourceDocument(DocumentRef ref) {
        Document doc = Repository.resolve(ref);
        return model(doc.proxy || doc.version ? Repository.get(doc.sourceId) : doc);
    }

    public DocumentModel getWorkingCopy(DocumentRef ref) {
        return model(live(Repository.resolve(ref)));
    }

    /**
     * Any transition name is accepted and the call always returns true, while the platform throws
     * for a transition that the document's life cycle does not allow.
     */
    public boolean followTransition(DocumentRef ref, String transition) {
        Document doc = Repository.resolve(ref);
        if ("delete".equals(transition)) {
            doc.trashed = true;
        } else if ("undelete".equals(transition)) {
            doc.trashed = false;
        } else {
            doc.lifeCycle = transition.startsWith("to_") ? transition.substring(3) : transition;
        }
        return true;
    }

    public boolean hasPermission(DocumentRef ref, String permission) {
        return system || Framework.getService(SecurityService.class)
                                  .checkPermission(Repository.resolve(ref), principal, permission);
    }

    public ACP getACP(DocumentRef ref) {
        ACPImpl acp = Repository.resolve(ref).acp;
        return acp == null ? null : acp.copy();
    }

    public void setACP(DocumentRef ref, ACP acp, boolean overwrite) {
        Document doc = Repository.resolve(ref);
        ACPImpl merged = overwrite || doc.acp == null ? new ACPImpl() : doc.acp;
        for (ACL acl : acp.getACLs()) {
            for (ACE ace : acl) {
                merged.addACE(acl.getName(), ace);
            }
        }
        doc.acp = merged;
    }
}
