/*
 * Runs the workflow and publishing operations through Fixture.run against a repository set up
 * before each test. The setup holds a hub, a 2026 year, a project that needs copy, legal and
 * retailer approval, and an asset one folder below that project. Workflow steps get their context
 * from workflowContext, which ties them to a DocumentRoute by id and hands them a new
 * WorkflowVariables map. Each workflow assertion then reads both that map and
 * Repository.get(routeId).variables, so it checks what the step put in the context and what it
 * stored on the route. The other tests check the documents, folders, proxies and recorded events
 * the operations leave in the session.
 */
package amazon.devices.core.operation;

import static amazon.devices.core.Fixture.create;
import static amazon.devices.core.Fixture.list;
import static amazon.devices.core.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.devices.core.Fixture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.model.Repository;

class WorkflowOperationsTest {

    CoreSession session;

    /**
     * The project holds the approval settings; tests change its approvers and create more assets
     * under it.
     */
    DocumentModel project;

    DocumentModel asset;

    @BeforeEach
    void start() {
        session = Fixture.start();
        // The year is titled 2026 and the asset's folder Shots because the distribution test
        // expects both titles, in that order, in each section's path.
        DocumentModel year = create(session, create(session, "/default-domain", "Hub", "AMZDeviceHubType"), "2026", "Year");
        // Each stage is needed and has one approver: copy cathy, legal lou, retailer rita. The
        // approved-step test expects the stages in the order Copy, Legal, Retailer.
        project = create(session, year, "Launch", "CreativeContent", "approval:need_copy", "Yes",
                "approval:copy_approvers", new String[] { "cathy" }, "approval:need_legal", "Yes",
                "approval:legal_approvers", new String[] { "lou" }, "approval:need_retailer", "Yes",
                "approval:retailer_approvers", new String[] { "rita" });
        // The asset sits in a SubFolder below the project, so the tests cover an asset whose
        // direct parent is not the project.
        asset = create(session, create(session, project, "Shots", "SubFolder"), "hero", "CreativeAsset");
    }

    /**
     * Each call makes a new HashMap, so a second context for the same route starts with no
     * variables. The approver refresh check relies on this to show that the approver comes from
     * the project again and not from a leftover map.
     */
    private OperationContext workflowContext(DocumentModel route, DocumentModelList input) {
        OperationContext ctx = new OperationContext(session);
        ctx.put("workflowInstanceId", route.getId());
        ctx.put("WorkflowVariables", new HashMap<String, Object>());
        ctx.setInput(input);
        return ctx;
    }

    /**
     * The cast is unchecked because the context stores values as Object; it returns the same map
     * workflowContext put in, which the steps then fill.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> workflowVariables(OperationContext ctx) {
        return (Map<String, Object>) ctx.get("WorkflowVariables");
    }

    @Test
    void assetsAreSplitIntoOneBatchPerWorkflowCode() throws Exception {
        // done differs from asset only by has_copy Yes, and other is a DeviceAsset with no flags,
        // so the three inputs should fall into two batches.
        DocumentModel done = create(session, project, "done", "CreativeAsset", "approval:has_copy", "Yes");
        DocumentModel other = create(session, project, "other", "DeviceAsset");
        DocumentModelList batches = (DocumentModelList) run(session, list(asset, done, other),
                "AMZD.OneStageWorkflowSplitBatchOperation");
        // Batches are keyed by title, and toMap throws on a repeated key, so this also checks that
        // each code gives only one batch.
        Map<String, String[]> byTitle = batches.stream().collect(Collectors.toMap(DocumentModel::getTitle,
                b -> (String[]) b.getPropertyValue("batch:documents")));
        // asset and other share a code and their ids keep input order; done is alone under the
        // other code.
        assertArrayEquals(new String[] { asset.getId(), other.getId() }, byTitle.get("approval-batch-1001001"));
        assertArrayEquals(new String[] { done.getId() }, byTitle.get("approval-batch-0001001"));
        // Both batches are created as children of the project itself.
        assertEquals(2, session.getChildren(project.getRef(), "Batch").size());
        // An asset under a plain Folder, with no project above it, makes the split fail with an
        // OperationException.
        DocumentModel loose = create(session, create(session, "/default-domain", "Misc", "Folder"), "x", "CreativeAsset");
        assertThrows(OperationException.class, () -> run(session, list(loose), "AMZD.OneStageWorkflowSplitBatchOperation"));
    }

    @Test
    void approverIsSetOnFirstCallAndRefreshedForTheLaunchedApproval() throws Exception {
        DocumentModel route = create(session, "/default-domain", "route", "DocumentRoute");
        OperationContext ctx = workflowContext(route, list(asset));
        // On the first call the first needed stage, Copy, is launched, and its approvers are
        // copied into approver, both in the context and on the route.
        run(ctx, "AMZD.OneStageWorkflowSetApproverOperation");
        assertEquals("Copy", workflowVariables(ctx).get("launchedApproval"));
        assertArrayEquals(new String[] { "cathy" }, (String[]) workflowVariables(ctx).get("approver"));
        assertEquals("Copy", Repository.get(route.getId()).variables.get("launchedApproval"));

        // After the project's copy approvers change, a call with a fresh context must give carl in
        // both places, so the approver is read from the project on each call rather than kept from
        // the first call.
        project.setPropertyValue("approval:copy_approvers", new String[] { "carl" });
        session.saveDocument(project);
        OperationContext later = workflowContext(route, list(asset));
        run(later, "AMZD.OneStageWorkflowSetApproverOperation");
        assertArrayEquals(new String[] { "carl" }, (String[]) workflowVariables(later).get("approver"));
        assertArrayEquals(new String[] { "carl" }, (String[]) Repository.get(route.getId()).variables.get("approver"));

        // With every stage already done, nothing is left to launch, and the step leaves both the
        // context variables and a new route's variables empty.
        DocumentModel done = create(session, project, "done", "CreativeAsset", "approval:has_copy", "Yes",
                "approval:has_legal", "Yes", "approval:has_retailer", "Yes");
        DocumentModel fresh = create(session, "/default-domain", "fresh", "DocumentRoute");
        OperationContext none = workflowContext(fresh, list(done));
        run(none, "AMZD.OneStageWorkflowSetApproverOperation");
        assertTrue(workflowVariables(none).isEmpty());
        assertTrue(Repository.get(fresh.getId()).variables.isEmpty());
    }

    @Test
    void approvedStepFlagsTheDocumentsAndLaunchesTheNextNeededApproval() throws Exception {
        DocumentModel route = create(session, "/default-domain", "oneStage", "DocumentRoute");
        OperationContext ctx = workflowContext(route, list(asset));
        // launchedApproval is set by hand to Copy, the value the set-approver step leaves, before
        // the approved step runs.
        workflowVariables(ctx).put("launchedApproval", "Copy");
        run(ctx, "AMZD.OneStageWorkflowApprovedOperation");
        // The step saves has_copy Yes on the asset and moves launchedApproval to the next needed
        // stage, Legal. It also puts the route's title into the context itself as workflowName.
        assertEquals("Yes", session.getDocument(asset.getRef()).getPropertyValue("approval:has_copy"));
        assertEquals("Legal", workflowVariables(ctx).get("launchedApproval"));
        assertEquals("Legal", Repository.get(route.getId()).variables.get("launchedApproval"));
        assertEquals("oneStage", ctx.get("workflowName"));

        // The asset is read back so that the input carries the saved has_copy flag.
        OperationContext last = workflowContext(route, list(session.getDocument(asset.getRef())));
        workflowVariables(last).put("launchedApproval", "Retailer");
        run(last, "AMZD.OneStageWorkflowApprovedOperation");
        assertEquals("Yes", session.getDocument(asset.getRef()).getPropertyValue("approval:has_retailer"));
        // Retailer is the last stage, so launchedApproval becomes null. containsKey checks that
        // the key stays in the map with a null value instead of being removed.
        assertNull(workflowVariables(last).get("launchedApproval"));
        assertTrue(workflowVariables(last).containsKey("launchedApproval"));
    }

    @Test
    void distributionPublishesALiveProxyUnderTheYearAndProjectFolders() throws Exception {
        // Only the Approved Content folder exists beforehand; the section folders and the
        // 2026/Shots path below them are expected to appear during the run.
        create(session, "/default-domain", "Approved Content", "Folder");
        asset.setPropertyValue("approval:distribute_ADH", "Yes");
        asset.setPropertyValue("approval:distribute_CXLabs", "Yes");
        // saveDocument returns the saved model, which becomes the input so that the operation sees
        // both distribute flags.
        asset = session.saveDocument(asset);
        run(session, list(asset), "AMZD.OneStageWorkflowDistributionOperation");
        // Each flagged section gets a SubFolder path of year, then asset folder, holding exactly
        // one proxy whose source is the asset.
        for (String section : List.of("Amazon Device Hub Staging", "CXLabs Content Library")) {
            DocumentModel folder = session.getDocument(new PathRef("/default-domain/Approved Content/" + section + "/2026/Shots"));
            assertEquals("SubFolder", folder.getType());
            DocumentModelList proxies = session.getProxies(asset.getRef(), folder.getRef());
            assertEquals(1, proxies.size());
            assertEquals(asset.getId(), session.getSourceDocument(proxies.get(0).getRef()).getId());
        }
        // No other distribute flag is set, so the Production Approved section must not be created.
        assertTrue(!session.exists(new PathRef("/default-domain/Approved Content/Production Approved")));
    }

    @Test
    void publishingRecreatesTheFoldersAndReplacesProxiesAndMirrors() throws Exception {
        // In this setup hero lives in Staging/Shots, and a proxy of it already sits in a Shots
        // folder under the External hub, which the run is expected to remove.
        DocumentModel staging = create(session, create(session, "/default-domain", "Approved Content", "Folder"),
                "Amazon Device Hub Staging", "Section");
        DocumentModel shots = create(session, staging, "Shots", "SubFolder");
        DocumentModel hero = create(session, shots, "hero", "CreativeAsset");
        DocumentModel hub = create(session, "/default-domain", "Amazon Device Hub", "AMZDeviceHubType");
        DocumentModel internal = create(session, hub, "Amazon Device Hub Internal", "AMZDeviceHubType");
        DocumentModel external = create(session, hub, "Amazon Device Hub External", "AMZDeviceHubType");
        DocumentModel mirror = create(session, external, "Shots", "SubFolder");
        session.publishDocument(hero, mirror);
        // The recorder is deployed and cleared here so that EVENTS holds only what the first
        // publish fires.
        org.nuxeo.runtime.Host.deploy("event-recorder-contrib.xml");
        amazon.devices.core.EventRecorder.EVENTS.clear();

        // target is the Internal hub's id and newexpiration is a date string; both are passed as
        // operation parameters.
        DocumentModelList published = (DocumentModelList) run(session, hero, "AMZD.PublishContentsOperation",
                "target", internal.getId(), "newexpiration", "2030-01-01");
        DocumentModel proxy = published.get(0);
        // The proxy lands in a Shots folder made under the target and named after hero's parent.
        // The External mirror folder itself is deleted, not only its proxy.
        assertEquals("/default-domain/Amazon Device Hub/Amazon Device Hub Internal/Shots/hero", proxy.getPathAsString());
        assertTrue(proxy.isProxy());
        assertTrue(!session.exists(mirror.getRef()));
        // Exactly one documentPublished event is recorded for the whole run.
        assertEquals(List.of("documentPublished"), amazon.devices.core.EventRecorder.EVENTS);

        // hero is first moved to its expired state. Publishing again with the proxy as input must
        // then delete that proxy, bring hero back to inProgress, set dc:expired to the new year
        // 2031 and return one document.
        session.followTransition(hero.getRef(), "to_expired");
        DocumentModelList again = (DocumentModelList) run(session, proxy, "AMZD.PublishContentsOperation",
                "target", internal.getId(), "newexpiration", "2031-06-30");
        assertTrue(!session.exists(proxy.getRef()));
        DocumentModel live = session.getDocument(hero.getRef());
        assertEquals("inProgress", live.getCurrentLifeCycleState());
        assertEquals(2031, ((java.util.Calendar) live.getPropertyValue("dc:expired")).get(java.util.Calendar.YEAR));
        assertEquals(1, again.size());

        // With the Shots folder as input and two assets inside it, hero and banner, the operation
        // returns two documents.
        create(session, shots, "banner", "CreativeAsset");
        assertEquals(2, ((DocumentModelList) run(session, shots, "AMZD.PublishContentsOperation", "target",
                internal.getId(), "newexpiration", "2030-01-01")).size());
    }
}
