/*
 * Checks how RequestRendition resolves a name to a constant and how one constant names a different
 * rendition for each kind of file.
 */
package amazon.devices.core.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static amazon.devices.core.Fixture.create;

import amazon.devices.core.Fixture;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

class RequestRenditionTest {

    @Test
    void getEnumMatchesImageOrMotionNamesIgnoringCase() {
        // Lookup ignores case for image names and also accepts motion names. An unknown name
        // throws IllegalArgumentException.
        assertEquals(RequestRendition.SMALL, RequestRendition.getEnum("small"));
        assertEquals(RequestRendition.FULLHD, RequestRendition.getEnum("MP4 1080p"));
        assertThrows(IllegalArgumentException.class, () -> RequestRendition.getEnum("Huge"));
    }

    @Test
    void getValueNamesTheRenditionForPicturesVideosAndOtherFiles() {
        CoreSession session = Fixture.start();
        // Facets are added to unsaved models, so the facet alone decides the media kind. The saved
        // file has neither facet.
        DocumentModel picture = session.createDocumentModel("/default-domain", "p", "CreativeAsset");
        picture.addFacet("Picture");
        DocumentModel video = session.createDocumentModel("/default-domain", "v", "CreativeAsset");
        video.addFacet("Video");
        DocumentModel file = create(session, "/default-domain", "f", "CreativeAsset");
        // MEDIUM names an image rendition for a picture and the 720p motion rendition for a video,
        // and falls back to Original for anything else.
        assertEquals("Medium", RequestRendition.MEDIUM.getValue(picture));
        assertEquals("MP4 720p", RequestRendition.MEDIUM.getValue(video));
        assertEquals("Original", RequestRendition.MEDIUM.getValue(file));
    }
}
