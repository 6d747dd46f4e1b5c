/* Stand-in for the platform's NXQL predicate (not the platform's code): an operator over operands, evaluated against a stored document. */
package org.nuxeo.ecm.core.query.sql.model;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.model.Repository;

public class Predicate extends Operand {

    private static final long serialVersionUID = 1L;

    public final Operand lvalue;

    /**
     * A plain string such as "AND" or "IS NULL", where the platform uses Operator objects.
     */
    public final String operator;

    public final Operand rvalue;

    public Predicate(Operand lvalue, String operator, Operand rvalue) {
        this.lvalue = lvalue;
        this.operator = operator;
        this.rvalue = rvalue;
    }

    public boolean matches(Document doc) {
        switch (operator) {
        case "AND":
            return ((Predicate) lvalue).matches(doc) && ((Predicate) rvalue).matches(doc);
        case "OR":
            return ((Predicate) lvalue).matches(doc) || ((Predicate) rvalue).matches(doc);
        case "NOT":
            return !((Predicate) lvalue).matches(doc);
        default:
        }
        String field = ((Reference) lvalue).name;
        List<String> values = values(doc, field);
        switch (operator) {
        case "IS NULL":
            return values.isEmpty();
        case "IS NOT NULL":
            return !values.isEmpty();
        case "=":
            return values.contains(literal(rvalue));
        case "IN":
            return values.stream().anyMatch(literals()::contains);
        case "NOT IN":
            return !values.isEmpty() && values.stream().noneMatch(literals()::contains);
        case "!=":
            // a document without facets has none of them
            return (!values.isEmpty() || "ecm:mixinType".equals(field)) && !values.contains(literal(rvalue));
        default:
            // Ordering comparisons such as "<" and ">" and pattern operators such as LIKE, which
            // the platform's NXQL evaluates, end here with an exception.
            throw new NuxeoException("Unsupported operator: " + operator);
        }
    }

    private static String literal(Operand operand) {
        return String.valueOf(((Literal) operand).value);
    }

    private List<String> literals() {
        List<String> literals = new ArrayList<>();
        ((LiteralList) rvalue).values.forEach(v -> literals.add(String.valueOf(v)));
        return literals;
    }

    /** A field's values as text: none when unset or absent, several for a list. */
    public static List<String> values(Document doc, String field) {
        List<String> values = new ArrayList<>();
        switch (field) {
        case "ecm:uuid":
            values.add(doc.id);
            break;
        case "ecm:name":
            values.add(doc.name);
            break;
        case "ecm:parentId":
            values.add(doc.parentId);
            break;
        case "ecm:primaryType":
            values.add(doc.type);
            break;
        case "ecm:mixinType":
            values.addAll(doc.getType().getFacets());
            values.addAll(doc.facets);
            break;
        case "ecm:isVersion":
            values.add(doc.version ? "1" : "0");
            break;
        case "ecm:isProxy":
            values.add(doc.proxy ? "1" : "0");
            break;
        case "ecm:isTrashed":
            values.add(doc.trashed ? "1" : "0");
            break;
        case "ecm:currentLifeCycleState":
            values.add(doc.lifeCycle);
            break;
        case "ecm:ancestorId":
            for (String id = doc.parentId; id != null; id = Repository.get(id).parentId) {
                values.add(id);
            }
            break;
        default:
            Object value;
            try {
                value = doc.getValue(field.endsWith("/*") ? field.substring(0, field.length() - 2) : field);
            } catch (NuxeoException e) {
                // An unknown field counts as having no values, so IS NULL matches it, whereas the
                // platform's query engine rejects a query on an unknown property with an error.
                break;
            }
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(v -> values.add(String.valueOf(v)));
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(String.valueOf(Array.get(value, i)));
                }
            } else if (value != null) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }
}
