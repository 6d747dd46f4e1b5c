/*
 * Checks the platform's FileManager folder import as used here: which document type a new folder
 * gets in each kind of project, reuse of an existing folder when overwrite is true, and the write
 * check on the container. Each test starts its own host through Fixture.start.
 */
package amazon.devices.core.io;

import static amazon.devices.core.Fixture.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import amazon.devices.core.Fixture;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentSecurityException;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.impl.ACPImpl;
import org.nuxeo.ecm.platform.filemanager.api.FileManager;
import org.nuxeo.runtime.api.Framework;

class AMZDFolderImporterTest {

    @Test
    void importedFoldersAreSubFoldersOrFixturesAsTheContainerAllows() {
        CoreSession session = Fixture.start();
        FileManager fileManager = Framework.getService(FileManager.class);
        DocumentModel project = create(session, "/default-domain", "Launch", "CreativeContent");
        DocumentModel retail = create(session, "/default-domain", "Retail", "RetailExperienceContentCreation");
        // With overwrite false, a folder created under a creative project becomes a SubFolder
        // directly below it.
        DocumentModel folder = fileManager.createFolder(session, "Shots", project.getPathAsString(), false);
        assertEquals("SubFolder", folder.getType());
        assertEquals(project.getId(), session.getParentDocument(folder.getRef()).getId());
        // The same call under the retail project makes a Fixture instead.
        assertEquals("Fixture", fileManager.createFolder(session, "Shelf", retail.getPathAsString(), false).getType());
        // With overwrite true, the same title returns the existing folder. With false, a second
        // folder is created even though the title repeats.
        assertEquals(folder.getId(), fileManager.createFolder(session, "Shots", project.getPathAsString(), true).getId());
        assertNotEquals(folder.getId(), fileManager.createFolder(session, "Shots", project.getPathAsString(), false).getId());
    }

    @Test
    void importingWithoutRightsOnTheContainerIsRefused() {
        CoreSession session = Fixture.start();
        DocumentModel project = create(session, "/default-domain", "Launch", "CreativeContent");
        Fixture.user("bob", null);
        CoreSession bob = CoreInstance.openCoreSession(null, "bob");
        FileManager fileManager = Framework.getService(FileManager.class);
        // A plain user with no grant on the project is refused with DocumentSecurityException.
        assertThrows(DocumentSecurityException.class,
                () -> fileManager.createFolder(bob, "Shots", project.getPathAsString(), false));
        ACPImpl acp = new ACPImpl();
        acp.addACE("local", ACE.builder("bob", "ReadWrite").build());
        // setACP with overwrite true replaces the project's ACP. ReadWrite on the local ACL is
        // then enough for the same call to succeed.
        project.setACP(acp, true);
        assertEquals("SubFolder", fileManager.createFolder(bob, "Shots", project.getPathAsString(), false).getType());
    }
}
