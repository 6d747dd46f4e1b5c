/* Stand-in for the platform's search query builder (not the platform's code). */
package org.nuxeo.elasticsearch.query;

import org.nuxeo.ecm.core.api.CoreSession;

public class NxQueryBuilder {

    private final CoreSession session;

    private String nxql;

    private int limit;

    /**
     * Until limit is called, the limit stays 0 here, whereas the platform's builder starts at 10.
     */
    public NxQueryBuilder(CoreSession session) {
        this.session = session;
    }

    public NxQueryBuilder nxql(String nxql) {
        this.nxql = nxql;
        return this;
    }

    public NxQueryBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    public CoreSession getSession() {
        return session;
    }

    public String getNxql() {
        return nxql;
    }

    public int getLimit() {
        return limit;
    }
}
