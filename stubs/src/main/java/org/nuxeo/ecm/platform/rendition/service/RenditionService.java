/* Stand-in for the platform's rendition service (not the platform's code): picture views and video transcodings stored on the document. */
package org.nuxeo.ecm.platform.rendition.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.rendition.Rendition;

public class RenditionService {

    @SuppressWarnings("unchecked")
    public Rendition getRendition(DocumentModel doc, String renditionName) {
        String xpath = doc.hasSchema("picture") ? "picture:views" : doc.hasSchema("video") ? "vid:transcodedVideos" : null;
        String key = doc.hasSchema("picture") ? "title" : "name";
        if (xpath == null || doc.getPropertyValue(xpath) == null) {
            return null;
        }
        for (Map<String, Serializable> view : (List<Map<String, Serializable>>) doc.getPropertyValue(xpath)) {
            if (renditionName.equals(view.get(key))) {
                return new Rendition(renditionName, (Blob) view.get("content"));
            }
        }
        // An unknown name gives null here, where the platform throws for a rendition name that has
        // no registered definition.
        return null;
    }
}
