/*
 * Lists the renditions a download request may ask for, each holding a name used for pictures and a
 * name used for videos. getValue chooses between the two names by the document's facets, and
 * getEnum maps a name back to a constant.
 */
package amazon.devices.core.download;

import org.nuxeo.ecm.core.api.DocumentModel;

public enum RequestRendition {
    ORIGINAL("Original"),
    ORIGINAL_JPEG("OriginalJpeg"),
    ORIGINAL_PNG("OriginalPng"),
    THUMBNAIL("Thumbnail"),
    SMALL("Small", "MP4 480p"),
    MEDIUM("Medium", "MP4 720p"),
    FULLHD("FullHD", "MP4 1080p");

    private final String reqType;

    // Required when the renditionReq names don't match between image and motion
    private final String motionReqType;

    /**
     * Constants built with one name use "Original" as their video name, so they serve the main
     * file for videos.
     */
    RequestRendition(String reqType) {
        this.reqType = reqType;
        this.motionReqType = "Original";
    }

    RequestRendition(String reqType, String motionReqType) {
        this.reqType = reqType;
        this.motionReqType = motionReqType;
    }

    /**
     * The Video facet is checked before Picture, so a document with both facets gets the video
     * name. A document with neither facet always gets "Original".
     */
    public String getValue(DocumentModel doc) {
        if (doc.hasFacet("Video")) {
            return this.motionReqType;
        } else if (doc.hasFacet("Picture")) {
            return this.reqType;
        } else {
            return "Original";
        }
    }

    /**
     * Matches either name ignoring case and returns the first constant in declaration order. For
     * example, "original" returns ORIGINAL and "mp4 720p" returns MEDIUM. A null or unknown value
     * throws IllegalArgumentException.
     */
    public static RequestRendition getEnum(String value){
        for(RequestRendition v : values()){
            if(v.reqType.equalsIgnoreCase(value)){
                return v;
            } else if (v.motionReqType.equalsIgnoreCase(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException(String.format("Invalid rendition name: %s", value));
    }
}
