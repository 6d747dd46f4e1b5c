/* Stand-in for the platform's picture views work (not the platform's code): no picture conversion here, so it only records what it was asked. */
package org.nuxeo.ecm.platform.picture;

import org.nuxeo.ecm.core.work.api.Work;

public class PictureViewsGenerationWork implements Work {

    private final String id;

    public PictureViewsGenerationWork(String repositoryName, String docId, String xpath) {
        this.id = "pictureViews:" + docId + ":" + xpath;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void work() {
    }
}
