/* Stand-in for the platform's WHERE clause (not the platform's code). */
package org.nuxeo.ecm.core.query.sql.model;

import java.io.Serializable;

public class WhereClause implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Predicate predicate;

    public WhereClause(Predicate predicate) {
        this.predicate = predicate;
    }
}
