/* Stand-in for the platform's binary content (not the platform's code). */
package org.nuxeo.ecm.core.api;

import java.io.IOException;
import java.io.Serializable;

public interface Blob extends Serializable {

    String getFilename();

    String getMimeType();

    long getLength();

    byte[] getByteArray() throws IOException;

    String getString() throws IOException;
}
