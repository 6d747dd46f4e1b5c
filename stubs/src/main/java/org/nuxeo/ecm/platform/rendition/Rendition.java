/* Stand-in for the platform's rendition (not the platform's code). */
package org.nuxeo.ecm.platform.rendition;

import org.nuxeo.ecm.core.api.Blob;

public class Rendition {

    private final String name;

    private final Blob blob;

    public Rendition(String name, Blob blob) {
        this.name = name;
        this.blob = blob;
    }

    public String getName() {
        return name;
    }

    public Blob getBlob() {
        return blob;
    }
}
