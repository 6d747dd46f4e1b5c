package amazon.devices.core.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RequestRenditionTest {

    @Test
    void getEnumMatchesImageOrMotionNamesIgnoringCase() {
        assertEquals(RequestRendition.SMALL, RequestRendition.getEnum("small"));
        assertEquals(RequestRendition.FULLHD, RequestRendition.getEnum("MP4 1080p"));
        assertEquals(RequestRendition.ORIGINAL, RequestRendition.getEnum("Original"));
        assertThrows(IllegalArgumentException.class, () -> RequestRendition.getEnum("Huge"));
    }
}
