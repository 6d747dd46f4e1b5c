/* Stand-in for the platform's qualified field name (not the platform's code). */
package org.nuxeo.ecm.core.schema.types;

public class QName {

    private final String localName;

    private final String prefix;

    public QName(String localName, String prefix) {
        this.localName = localName;
        this.prefix = prefix;
    }

    public String getLocalName() {
        return localName;
    }
}
