/* Stand-in for the platform's bulk indexing work (not the platform's code): indexes every document its query selects. */
package org.nuxeo.elasticsearch.work;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.work.api.Work;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.api.Framework;

public class ScrollingIndexingWorker implements Work {

    private final String repositoryName;

    private final String nxql;

    public ScrollingIndexingWorker(String repositoryName, String nxql) {
        this.repositoryName = repositoryName;
        this.nxql = nxql;
    }

    @Override
    public String getId() {
        return "indexing:" + nxql;
    }

    @Override
    public void work() {
        ElasticSearchService search = Framework.getService(ElasticSearchService.class);
        // Indexes every result inline in one session; the platform's worker pages through the
        // query and schedules further indexing works.
        CoreInstance.openCoreSessionSystem(repositoryName).query(nxql).forEach(search::indexDocument);
    }
}
