package amazon.devices.core.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;

public class CustomBlobZipUtils {

    /**
     * One zip named after the title, an entry per blob under its filename. A filename already used
     * gets a counter before its extension, e.g. the second "a.jpg" becomes "a (1).jpg".
     */
    public static Blob zip(List<Blob> blobs, String title) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Blob blob : blobs) {
                String filename = blob.getFilename();
                int dot = filename.lastIndexOf('.') > 0 ? filename.lastIndexOf('.') : filename.length();
                String name = filename;
                for (int i = 1; !names.add(name); i++) {
                    name = filename.substring(0, dot) + " (" + i + ")" + filename.substring(dot);
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(blob.getByteArray());
                zip.closeEntry();
            }
        }
        return Blobs.createBlob(bytes.toByteArray(), "application/zip", null, title + ".zip");
    }
}
