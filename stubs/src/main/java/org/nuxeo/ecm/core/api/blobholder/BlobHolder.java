/* Stand-in for the platform's blob holder adapter (not the platform's code): the main blob of a document with the file schema. */
package org.nuxeo.ecm.core.api.blobholder;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

public class BlobHolder {

    private final DocumentModel doc;

    public BlobHolder(DocumentModel doc) {
        this.doc = doc;
    }

    public Blob getBlob() {
        return (Blob) doc.getPropertyValue("file:content");
    }
}
