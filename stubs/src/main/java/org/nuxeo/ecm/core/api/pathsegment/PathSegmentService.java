/* Stand-in for the platform's path segment service (not the platform's code): a document's name from its title. */
package org.nuxeo.ecm.core.api.pathsegment;

import java.util.UUID;

import org.nuxeo.ecm.core.api.DocumentModel;

public class PathSegmentService {

    public String generatePathSegment(DocumentModel doc) {
        String title = (String) doc.getPropertyValue("dc:title");
        if (title == null || title.isBlank()) {
            return UUID.randomUUID().toString();
        }
        return title.trim().replace('/', '-');
    }
}
