/* Stand-in for the platform's NXQL parser (not the platform's code): the subset the plug-in writes, with "?" parameters bound as values. */
package org.nuxeo.ecm.core.query.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.query.sql.model.Operand;
import org.nuxeo.ecm.core.query.sql.model.Predicate;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;
import org.nuxeo.ecm.core.query.sql.model.WhereClause;

public class SQLQueryParser {

    private final List<Object> tokens;

    private final Object[] params;

    private int pos;

    private int param;

    /** A quoted string in the query text, told apart from a word. */
    private static final class Quoted {

        final String text;

        Quoted(String text) {
            this.text = text;
        }
    }

    private SQLQueryParser(String text, Object[] params) {
        this.tokens = tokenize(text);
        this.params = params;
    }

    public static SQLQuery parse(String nxql, Object... params) {
        SQLQueryParser parser = new SQLQueryParser(nxql, params);
        // Only one selected word is read, so "SELECT ecm:uuid, dc:title FROM" fails here, though
        // the platform's NXQL accepts several select columns.
        parser.expect("SELECT");
        String select = parser.word();
        parser.expect("FROM");
        List<String> from = new ArrayList<>();
        from.add(parser.word());
        while (parser.accept(",")) {
            from.add(parser.word());
        }
        Predicate where = parser.accept("WHERE") ? parser.or() : null;
        String orderBy = null;
        if (parser.accept("ORDER")) {
            parser.expect("BY");
            // Only one ordering field is read, where the platform's NXQL accepts a comma-separated
            // list of them.
            orderBy = parser.word();
            if (parser.accept("DESC")) {
                orderBy += " DESC";
            } else {
                parser.accept("ASC");
            }
        }
        long limit = parser.accept("LIMIT") ? Long.parseLong(parser.word()) : 0;
        long offset = parser.accept("OFFSET") ? Long.parseLong(parser.word()) : 0;
        if (parser.pos < parser.tokens.size()) {
            throw new NuxeoException("Unexpected " + parser.tokens.get(parser.pos) + " in " + nxql);
        }
        return new SQLQuery(select, from, new WhereClause(where), null, null, orderBy, limit, offset);
    }

    private Predicate or() {
        Predicate left = and();
        while (accept("OR")) {
            left = new Predicate(left, "OR", and());
        }
        return left;
    }

    private Predicate and() {
        Predicate left = not();
        while (accept("AND")) {
            left = new Predicate(left, "AND", not());
        }
        return left;
    }

    private Predicate not() {
        if (accept("NOT")) {
            return new Predicate(not(), "NOT", null);
        }
        if (accept("(")) {
            Predicate inner = or();
            expect(")");
            return inner;
        }
        Operand.Reference field = new Operand.Reference(word());
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return new Predicate(field, not ? "IS NOT NULL" : "IS NULL", null);
        }
        boolean not = accept("NOT");
        if (accept("IN")) {
            return new Predicate(field, not ? "NOT IN" : "IN", list());
        }
        String operator = word();
        if ("<>".equals(operator)) {
            operator = "!=";
        }
        // Any other operator word is kept as given with one value, so LIKE and STARTSWITH parse
        // but are later rejected by Predicate.matches, and BETWEEN fails to parse, while the
        // platform's NXQL handles all three.
        return new Predicate(field, operator, new Operand.Literal(value()));
    }

    /** "(v1, v2)", or a parameter holding such a list or a collection. */
    private Operand.LiteralList list() {
        List<Object> values = new ArrayList<>();
        if (accept("?")) {
            Object bound = params[param++];
            if (bound instanceof Collection) {
                values.addAll((Collection<?>) bound);
                return new Operand.LiteralList(values);
            }
            String text = String.valueOf(bound).trim();
            if (!text.startsWith("(")) {
                values.add(text);
                return new Operand.LiteralList(values);
            }
            SQLQueryParser inner = new SQLQueryParser(text, params);
            Operand.LiteralList list = inner.list();
            if (inner.pos < inner.tokens.size()) {
                throw new NuxeoException("Not a list of values: " + text);
            }
            return list;
        }
        expect("(");
        do {
            values.add(value());
        } while (accept(","));
        expect(")");
        return new Operand.LiteralList(values);
    }

    private Object value() {
        Object token = tokens.get(pos++);
        if ("?".equals(token)) {
            return params[param++];
        }
        if (token instanceof Quoted) {
            return ((Quoted) token).text;
        }
        String text = (String) token;
        // Only whole numbers are accepted as unquoted values, with no decimals and no DATE or
        // TIMESTAMP literals, all of which the platform's NXQL supports.
        if (!text.matches("-?\\d+")) {
            throw new NuxeoException("Not a value: " + text);
        }
        return Long.valueOf(text);
    }

    private String word() {
        if (pos >= tokens.size() || tokens.get(pos) instanceof Quoted) {
            throw new NuxeoException("Word expected at " + pos);
        }
        return (String) tokens.get(pos++);
    }

    private boolean accept(String keyword) {
        if (pos < tokens.size() && tokens.get(pos) instanceof String
                && keyword.equalsIgnoreCase((String) tokens.get(pos))) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) {
        if (!accept(keyword)) {
            throw new NuxeoException(keyword + " expected at " + pos);
        }
    }

    private static List<Object> tokenize(String text) {
        List<Object> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder s = new StringBuilder();
                for (i++; text.charAt(i) != c; i++) {
                    s.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
                }
                i++;
                tokens.add(new Quoted(s.toString()));
            } else if ("(),?".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int start = i;
                while (i < text.length() && "=!<>".indexOf(text.charAt(i)) >= 0) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                        && "(),?'\"=!<>".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }
}
