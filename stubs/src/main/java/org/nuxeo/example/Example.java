/* Stand-in example (not the platform's code): does the host's part, deploying the bundle, making a small project tree and running a few operations by id. */
package org.nuxeo.example;

import java.util.Map;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.Host;
import org.nuxeo.runtime.api.Framework;

public class Example {

    public static void main(String[] args) throws Exception {
        Host.start();
        CoreSession session = CoreInstance.openCoreSessionSystem(null);
        create(session, "/", "default-domain", "Domain");
        DocumentModel project = session.createDocumentModel("/default-domain", "Spring Launch", "CreativeContent");
        project.setPropertyValue("dc:title", "Spring Launch");
        project.setPropertyValue("approval:need_copy", "Yes");
        project.setPropertyValue("approval:need_legal", "Yes");
        project.setPropertyValue("approval:legal_approvers", new String[] { "lawyer" });
        project = session.createDocument(project);
        DocumentModel folder = create(session, project.getPathAsString(), "Shots", "SubFolder");
        DocumentModel hero = create(session, folder.getPathAsString(), "hero.jpg", "CreativeAsset");
        hero.setPropertyValue("file:content", (java.io.Serializable) Blobs.createBlob("x".repeat(1536), "image/jpeg", null, "hero.jpg"));
        hero.setPropertyValue("approval:has_copy", "Yes");
        hero = session.saveDocument(hero);
        DocumentModel banner = create(session, folder.getPathAsString(), "banner.png", "CreativeAsset");
        Framework.getService(EventService.class).waitForAsyncCompletion();

        System.out.println("Tree:");
        print(session, session.getDocument(new PathRef("/default-domain")), "  ");
        System.out.println("Group made for the project: "
                + Framework.getService(UserManager.class).getGroup("Spring_Launch").getName());
        System.out.println("Project grants: " + session.getACP(project.getRef()).getACL("local"));
        System.out.println("banner.png inherited need_legal: " + banner.getPropertyValue("approval:need_legal"));
        System.out.println("Versions of banner.png: "
                + session.query("SELECT * FROM CreativeAsset WHERE ecm:isVersion = 1 AND dc:title = 'banner.png'").size());

        AutomationService automation = Framework.getService(AutomationService.class);
        OperationContext ctx = new OperationContext(session);
        ctx.setInput(banner);
        DocumentModel parent = (DocumentModel) automation.run(ctx, "Repository.GetParentProject");
        System.out.println("Repository.GetParentProject(banner.png): " + parent.getTitle());
        ctx.setInput(project);
        System.out.println("AMZD.CalculateFolderSize(project): " + automation.run(ctx, "AMZD.CalculateFolderSize"));
        ctx.setInput(new DocumentModelListImpl(java.util.List.of(session.getDocument(hero.getRef()), banner)));
        DocumentModelList batches = (DocumentModelList) automation.run(ctx, "AMZD.OneStageWorkflowSplitBatchOperation");
        for (DocumentModel batch : batches) {
            System.out.println("AMZD.OneStageWorkflowSplitBatchOperation: " + batch.getTitle() + " holds "
                    + ((String[]) batch.getPropertyValue("batch:documents")).length + " asset(s)");
        }
        ctx.setInput(project);
        automation.run(ctx, "AMZD.logEvent", Map.of("event", "downloaded", "category", "userDownload"));
        ctx.setInput(null);
        Object csv = automation.run(ctx, "AMZD.ExportAuditLog", Map.of("providerName", "AUDIT_IN_DOCUMENTS",
                "currentPageIndex", 0, "namedQueryParams", Map.of("eventIds", "downloaded")));
        System.out.print("AMZD.ExportAuditLog:\n" + ((org.nuxeo.ecm.core.api.Blob) csv).getString());
    }

    private static DocumentModel create(CoreSession session, String parentPath, String name, String type) {
        DocumentModel doc = session.createDocumentModel(parentPath, name, type);
        if (doc.hasSchema("dublincore")) {
            doc.setPropertyValue("dc:title", name);
        }
        return session.createDocument(doc);
    }

    private static void print(CoreSession session, DocumentModel doc, String indent) {
        System.out.println(indent + doc.getName() + " (" + doc.getType() + ")");
        for (DocumentModel child : session.getChildren(doc.getRef())) {
            print(session, child, indent + "  ");
        }
    }
}
