/* Stand-in for the platform's runtime host (not the platform's code): starts the services, then deploys bundles the way the platform does, from their manifests' component lists. */
package org.nuxeo.runtime;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.xml.parsers.DocumentBuilderFactory;

import org.nuxeo.common.xmap.XMap;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.core.operations.notification.SendMail;
import org.nuxeo.ecm.automation.core.operations.services.DocumentPageProviderOperation;
import org.nuxeo.ecm.collections.api.CollectionManager;
import org.nuxeo.ecm.collections.core.adapter.Collection;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.core.api.pathsegment.PathSegmentService;
import org.nuxeo.ecm.core.event.EventProducer;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.io.download.DownloadService;
import org.nuxeo.ecm.core.io.download.DownloadServiceImpl;
import org.nuxeo.ecm.core.io.registry.MarshallerRegistry;
import org.nuxeo.ecm.core.model.Repository;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.security.SecurityPolicy;
import org.nuxeo.ecm.core.security.SecurityService;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.ecm.platform.audit.api.AuditLogger;
import org.nuxeo.ecm.platform.audit.api.AuditPageProviderOperation;
import org.nuxeo.ecm.platform.filemanager.api.FileManager;
import org.nuxeo.ecm.platform.filemanager.service.extension.AbstractFolderImporter;
import org.nuxeo.ecm.platform.query.api.PageProviderService;
import org.nuxeo.ecm.platform.rendition.service.RenditionService;
import org.nuxeo.ecm.platform.routing.core.impl.GraphRoute;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.elasticsearch.io.JsonESDocumentWriter;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.jtajca.NamingContextFactory;
import org.nuxeo.runtime.model.ComponentInstance;
import org.nuxeo.runtime.model.DefaultComponent;
import org.w3c.dom.Element;

public class Host {

    /** What receives the contributions to an extension point. */
    private interface Target {

        void contribute(String point, Element contribution) throws Exception;
    }

    private static final Map<String, Target> targets = new HashMap<>();

    /** A new runtime with an empty repository, the host's services and types, and every bundle on the class path. */
    public static void start() {
        Framework.reset();
        SchemaManager.reset();
        DocumentModel.ADAPTERS.clear();
        SendMail.OUTBOX.clear();
        SendMail.TEMPLATES.clear();
        targets.clear();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingContextFactory.class.getName());

        EventService events = new EventService();
        Framework.registerService(EventService.class, events);
        Framework.registerService(EventProducer.class, events);
        AutomationService automation = new AutomationService();
        Framework.registerService(AutomationService.class, automation);
        SecurityService security = new SecurityService();
        Framework.registerService(SecurityService.class, security);
        MarshallerRegistry marshallers = new MarshallerRegistry();
        Framework.registerService(MarshallerRegistry.class, marshallers);
        ElasticSearchService search = new ElasticSearchService();
        Framework.registerService(ElasticSearchService.class, search);
        FileManager fileManager = new FileManager();
        Framework.registerService(FileManager.class, fileManager);
        PageProviderService pageProviders = new PageProviderService();
        Framework.registerService(PageProviderService.class, pageProviders);
        Framework.registerService(WorkManager.class, new WorkManager());
        Framework.registerService(UserManager.class, new UserManager());
        Framework.registerService(CollectionManager.class, new CollectionManager());
        Framework.registerService(RenditionService.class, new RenditionService());
        Framework.registerService(AuditLogger.class, new AuditLogger());
        Framework.registerService(PathSegmentService.class, new PathSegmentService());
        Framework.registerService(DownloadService.class, new DownloadServiceImpl());

        automation.putOperation(SendMail.class);
        automation.putOperation(DocumentPageProviderOperation.class);
        automation.putOperation(AuditPageProviderOperation.class);
        DocumentModel.ADAPTERS.put(BlobHolder.class, (doc, itf) -> doc.hasSchema("file") ? new BlobHolder(doc) : null);
        DocumentModel.ADAPTERS.put(Collection.class, (doc, itf) -> new Collection(doc));
        DocumentModel.ADAPTERS.put(GraphRoute.class, (doc, itf) -> new GraphRoute(doc));

        targets.put("org.nuxeo.ecm.core.schema.TypeService", SchemaManager::contribute);
        targets.put("org.nuxeo.ecm.core.operation.OperationServiceComponent",
                (point, e) -> automation.putOperation(Class.forName(e.getAttribute("class"))));
        targets.put("org.nuxeo.ecm.core.event.EventServiceComponent", (point, e) -> events.addListener(e));
        targets.put("org.nuxeo.ecm.core.api.DocumentAdapterService",
                (point, e) -> DocumentModel.ADAPTERS.put(Class.forName(e.getAttribute("class")),
                        (DocumentAdapterFactory) newInstance(e.getAttribute("factory"))));
        targets.put("org.nuxeo.ecm.core.io.MarshallerRegistry", (point, e) -> marshallers.register(e.getAttribute("class")));
        targets.put("org.nuxeo.elasticsearch.ElasticSearchComponent",
                (point, e) -> search.setWriter((JsonESDocumentWriter) newInstance(e.getAttribute("class"))));
        targets.put("org.nuxeo.ecm.core.security.SecurityService",
                (point, e) -> security.addPolicy((SecurityPolicy) newInstance(e.getAttribute("class"))));
        targets.put("org.nuxeo.ecm.platform.filemanager.service.FileManagerService",
                (point, e) -> fileManager.setFolderImporter((AbstractFolderImporter) newInstance(e.getAttribute("class"))));
        targets.put("org.nuxeo.ecm.platform.query.api.PageProviderService", (point, e) -> pageProviders.register(e));
        targets.put("org.nuxeo.ecm.platform.ec.notification.service.NotificationService",
                (point, e) -> SendMail.TEMPLATES.put(e.getAttribute("name"), read(e.getAttribute("src"))));

        deploy("host/host-contrib.xml");
        Repository.reset();
        try {
            Enumeration<URL> manifests = loader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    String components = new Manifest(in).getMainAttributes().getValue("Nuxeo-Component");
                    if (components != null) {
                        // Components deploy in manifest order with no require resolution. Each
                        // extension must name a target registered earlier, so a contribution to a
                        // component deployed later fails as an unknown target.
                        for (String component : components.split(",")) {
                            deploy(component.trim());
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new NuxeoException("Cannot read the bundles' manifests", e);
        }
    }

    /** Deploys one component file: its implementation, the services it provides, its extension points and its contributions. */
    public static void deploy(String resource) {
        Element component;
        try (InputStream in = loader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new NuxeoException("No component file " + resource);
            }
            component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (NuxeoException e) {
            throw e;
        } catch (Exception e) {
            throw new NuxeoException("Cannot read " + resource, e);
        }
        String name = component.getAttribute("name");
        try {
            for (Element implementation : SchemaManager.children(component, "implementation")) {
                // Only the no-argument constructor runs; the platform's runtime also calls the
                // component's activate and start methods, which this host never does.
                Object instance = newInstance(implementation.getAttribute("class"));
                for (Element service : SchemaManager.children(component, "service")) {
                    for (Element provide : SchemaManager.children(service, "provide")) {
                        Framework.registerService(Class.forName(provide.getAttribute("interface")), instance);
                    }
                }
                Map<String, Class<?>> points = new HashMap<>();
                for (Element point : SchemaManager.children(component, "extension-point")) {
                    points.put(point.getAttribute("name"), Class.forName(
                            SchemaManager.children(point, "object").get(0).getAttribute("class")));
                }
                // An empty handle is passed as the contributor, where the platform passes the
                // contributing component's own instance.
                ComponentInstance contributor = new ComponentInstance() { };
                targets.put(name, (point, e) -> ((DefaultComponent) instance).registerContribution(
                        points.containsKey(point) ? XMap.load(e, points.get(point)) : e, point, contributor));
            }
            for (Element extension : SchemaManager.children(component, "extension")) {
                Target target = targets.get(extension.getAttribute("target"));
                if (target == null) {
                    // Throws on an unknown target, whereas the platform's runtime keeps such an
                    // extension pending until its target is deployed.
                    throw new NuxeoException("Unknown target " + extension.getAttribute("target") + " in " + resource);
                }
                for (Element contribution : SchemaManager.children(extension, null)) {
                    target.contribute(extension.getAttribute("point"), contribution);
                }
            }
        } catch (NuxeoException e) {
            throw e;
        } catch (Exception e) {
            throw new NuxeoException("Cannot deploy " + resource, e);
        }
    }

    private static ClassLoader loader() {
        return Thread.currentThread().getContextClassLoader();
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, loader()).getDeclaredConstructor().newInstance();
    }

    private static String read(String resource) {
        try (Scanner scanner = new Scanner(loader().getResourceAsStream(resource), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
