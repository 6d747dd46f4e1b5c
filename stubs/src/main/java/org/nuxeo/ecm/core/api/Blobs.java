/* Stand-in for the platform's blob factory (not the platform's code): blobs held in memory. */
package org.nuxeo.ecm.core.api;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Blobs {

    public static Blob createBlob(String content, String mimeType, String encoding, String filename) {
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return createBlob(content.getBytes(charset), mimeType, charset, filename);
    }

    /**
     * Takes a Charset here, where the platform's overload takes the encoding as a String.
     */
    public static Blob createBlob(byte[] bytes, String mimeType, Charset charset, String filename) {
        return new Blob() {

            private static final long serialVersionUID = 1L;

            @Override
            public String getFilename() {
                return filename;
            }

            @Override
            public String getMimeType() {
                return mimeType;
            }

            @Override
            public long getLength() {
                return bytes.length;
            }

            @Override
            public byte[] getByteArray() {
                return bytes.clone();
            }

            @Override
            public String getString() {
                return new String(bytes, charset == null ? StandardCharsets.UTF_8 : charset);
            }
        };
    }
}
