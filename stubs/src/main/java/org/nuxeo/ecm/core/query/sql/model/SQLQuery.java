/* Stand-in for the platform's parsed NXQL query (not the platform's code). */
package org.nuxeo.ecm.core.query.sql.model;

import java.io.Serializable;
import java.util.List;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.model.Document;

public class SQLQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String select;

    /** The document types queried; "Document" stands for all. */
    public final List<String> from;

    public final WhereClause where;

    public final String groupBy;

    public final String having;

    /** A field, followed by " DESC" for a descending order; null for none. */
    public final String orderBy;

    public final long limit;

    public final long offset;

    public SQLQuery(String select, List<String> from, WhereClause where, String groupBy, String having,
            String orderBy, long limit, long offset) {
        this.select = select;
        this.from = from;
        this.where = where;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
    }

    public boolean matches(Document doc) {
        boolean typeMatches = from.stream().anyMatch(t -> "Document".equalsIgnoreCase(t) || doc.getType().isA(t));
        return typeMatches && (where == null || where.predicate == null || where.predicate.matches(doc));
    }

    /** Changes a query, as a security policy does for the principal running it. */
    public interface Transformer extends Serializable {

        SQLQuery transform(NuxeoPrincipal principal, SQLQuery query);
    }
}
