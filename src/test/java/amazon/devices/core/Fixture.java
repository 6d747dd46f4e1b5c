/*
 * Static helpers shared by the tests. start boots the host, opens a system session and creates the
 * default-domain Domain that every test path starts from. create, run, user, list and blob build
 * documents, operation calls, users, document lists and blobs from short argument lists. The
 * varargs arguments of create and run come as name/value pairs read two at a time, so an odd count
 * throws ArrayIndexOutOfBoundsException when the last key has no value. Tests call commit after a
 * change, before checking what listeners or works did.
 */
package amazon.devices.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.Host;
import org.nuxeo.runtime.api.Framework;

/** Deploys the bundle into a fresh host stand-in and offers the host's usual calls in short. */
public class Fixture {

    public static CoreSession start() {
        // The host must be up before any session is opened or any Framework service is looked up.
        Host.start();
        CoreSession session = CoreInstance.openCoreSessionSystem(null);
        // Every path the tests build begins at /default-domain, which exists only once this call
        // has run.
        create(session, "/", "default-domain", "Domain");
        return session;
    }

    /** Creates a document titled after its name, with the given xpath and value pairs. */
    public static DocumentModel create(CoreSession session, String parentPath, String name, String type,
            Object... properties) {
        DocumentModel doc = session.createDocumentModel(parentPath, name, type);
        // Only types with the dublincore schema get a title. A dc:title pair passed in the
        // properties is set afterwards and overrides it, which is how a product can have a name
        // and a title that differ.
        if (doc.hasSchema("dublincore")) {
            doc.setPropertyValue("dc:title", name);
        }
        // An even index holds the xpath and the next index its value. A value that is not
        // Serializable fails the cast with ClassCastException.
        for (int i = 0; i < properties.length; i += 2) {
            doc.setPropertyValue((String) properties[i], (Serializable) properties[i + 1]);
        }
        // Until here the model exists only in memory. createDocument persists it, so the returned
        // document has an id and a path.
        return session.createDocument(doc);
    }

    public static DocumentModel create(CoreSession session, DocumentModel parent, String name, String type,
            Object... properties) {
        // The parent is resolved by its path string, so it must already have been created.
        return create(session, parent.getPathAsString(), name, type, properties);
    }

    /** Runs an operation by id, as the host does, on the input with the given name and value pairs. */
    public static Object run(CoreSession session, Object input, String operationId, Object... params)
            throws OperationException {
        // Each call gets a fresh context bound to the session, with the given input and no other
        // variables.
        OperationContext ctx = new OperationContext(session);
        ctx.setInput(input);
        return run(ctx, operationId, params);
    }

    public static Object run(OperationContext ctx, String operationId, Object... params) throws OperationException {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read as in create: keys are cast to String and values are passed as they are.
        // A repeated key keeps its last value.
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return Framework.getService(AutomationService.class).run(ctx, operationId, map);
    }

    /** The stand-in's commit: post-commit listeners and scheduled works run. */
    public static void commit() {
        // Blocks until asynchronous event work has finished, so assertions made after it see what
        // listeners fired by earlier saves did.
        Framework.getService(EventService.class).waitForAsyncCompletion();
    }

    public static NuxeoPrincipal user(String name, String email, String... groups) {
        UserManager userManager = Framework.getService(UserManager.class);
        // The bare model carries the user schema but is stored only by createUser.
        DocumentModel user = userManager.getBareUserModel();
        user.setPropertyValue("user:username", name);
        user.setPropertyValue("user:email", email);
        // With no groups passed, the user is created with an empty group array.
        user.setPropertyValue("user:groups", groups);
        userManager.createUser(user);
        // Returns the principal read back after creation, so its groups are the ones the user
        // manager stored.
        return userManager.getPrincipal(name);
    }

    public static DocumentModelList list(DocumentModel... docs) {
        // Wraps the given documents in order, keeping any duplicates.
        return new DocumentModelListImpl(java.util.Arrays.asList(docs));
    }

    public static Blob blob(int size, String filename) {
        // The content is size copies of one character, and the tests rely on this for sizes:
        // blob(2048, ...) is expected to show as 2.00 KB.
        return Blobs.createBlob("x".repeat(size), "application/octet-stream", null, filename);
    }
}
