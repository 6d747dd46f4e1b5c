/* Stand-in for the platform's download service contract (not the platform's code). */
package org.nuxeo.ecm.core.io.download;

public interface DownloadService {
}
