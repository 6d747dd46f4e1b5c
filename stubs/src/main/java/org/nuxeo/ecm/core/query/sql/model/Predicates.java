/* Stand-in for the platform's predicate builders (not the platform's code). */
package org.nuxeo.ecm.core.query.sql.model;

public class Predicates {

    public static Predicate and(Predicate left, Predicate right) {
        return new Predicate(left, "AND", right);
    }

    public static Predicate or(Predicate left, Predicate right) {
        return new Predicate(left, "OR", right);
    }

    public static Predicate eq(String field, Object value) {
        return new Predicate(new Operand.Reference(field), "=", new Operand.Literal(value));
    }

    public static Predicate isnull(String field) {
        return new Predicate(new Operand.Reference(field), "IS NULL", null);
    }
}
