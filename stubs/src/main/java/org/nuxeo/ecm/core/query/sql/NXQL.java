/* Stand-in for the platform's NXQL helpers (not the platform's code). */
package org.nuxeo.ecm.core.query.sql;

public class NXQL {

    /** Escapes a value for use between single quotes: backslashes and quotes get a backslash. */
    public static String escapeStringInner(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
