/* Stand-in for the platform's CSV value writer (not the platform's code): values a spreadsheet would run as formulas are quoted. */
package org.nuxeo.ecm.platform.csv.export.io;

public class DocumentPropertyCSVWriter {

    public static String escapeInjectableValue(String value) {
        if (value != null && !value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) {
            return "'" + value;
        }
        return value;
    }
}
