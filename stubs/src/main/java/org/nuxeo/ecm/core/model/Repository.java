/* Stand-in for the platform's repository storage (not the platform's code): every document in one in-memory map. */
package org.nuxeo.ecm.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.SecurityConstants;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;

public class Repository {

    /**
     * All documents live in this static map until reset or the end of the JVM, unlike the
     * platform's repository, which keeps them in a database.
     */
    private static final Map<String, Document> documents = new LinkedHashMap<>();

    private static Document root;

    /** Empties the repository, leaving a root readable by members and open to administrators. */
    public static void reset() {
        documents.clear();
        root = add(null, "", "Root");
        root.acp = new ACPImpl();
        root.acp.addACE("local", ACE.builder("administrators", SecurityConstants.EVERYTHING).build());
        root.acp.addACE("local", ACE.builder("members", SecurityConstants.READ).build());
    }

    public static Document add(String parentId, String name, String type) {
        Document doc = new Document(UUID.randomUUID().toString(), name, parentId, type);
        documents.put(doc.id, doc);
        return doc;
    }

    public static Document get(String id) {
        Document doc = documents.get(id);
        if (doc == null) {
            throw new DocumentNotFoundException(id);
        }
        return doc;
    }

    public static Document resolve(DocumentRef ref) {
        if (ref instanceof IdRef) {
            return get(((IdRef) ref).value);
        }
        Document doc = root;
        for (String segment : ref.toString().split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            doc = child(doc.id, segment);
            if (doc == null) {
                throw new DocumentNotFoundException(ref.toString());
            }
        }
        return doc;
    }

    public static boolean exists(DocumentRef ref) {
        try {
            resolve(ref);
            return true;
        } catch (DocumentNotFoundException e) {
            return false;
        }
    }

    public static Document child(String parentId, String name) {
        return children(parentId).stream().filter(d -> d.name.equals(name)).findFirst().orElse(null);
    }

    public static List<Document> children(String parentId) {
        List<Document> children = new ArrayList<>();
        for (Document doc : documents.values()) {
            if (parentId.equals(doc.parentId)) {
                children.add(doc);
            }
        }
        return children;
    }

    public static Collection<Document> all() {
        return new ArrayList<>(documents.values());
    }

    public static String pathOf(Document doc) {
        if (doc.parentId == null) {
            return doc.version ? null : "/";
        }
        String parentPath = pathOf(get(doc.parentId));
        return ("/".equals(parentPath) ? "" : parentPath) + "/" + doc.name;
    }

    /** Removes a document and everything below it. */
    public static void remove(Document doc) {
        children(doc.id).forEach(Repository::remove);
        documents.remove(doc.id);
    }

    /** A name free among the parent's children: the given one, or it with a suffix. */
    public static String freeName(String parentId, String name) {
        String free = name;
        for (int i = 1; child(parentId, free) != null; i++) {
            free = name + "." + i;
        }
        return free;
    }
}
