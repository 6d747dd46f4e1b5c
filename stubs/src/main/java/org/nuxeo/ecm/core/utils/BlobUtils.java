/* Stand-in for the platform's blob utilities (not the platform's code): a zip of blobs with java.util.zip. */
package org.nuxeo.ecm.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;

public class BlobUtils {

    public static Blob zip(List<Blob> blobs, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Blob blob : blobs) {
                zip.putNextEntry(new ZipEntry(blob.getFilename()));
                zip.write(blob.getByteArray());
                zip.closeEntry();
            }
        }
        return Blobs.createBlob(bytes.toByteArray(), "application/zip", null,
                filename.endsWith(".zip") ? filename : filename + ".zip");
    }
}
