/* Stand-in for the platform's download service (not the platform's code): blobs by xpath, a read check, downloads logged in the audit. */
package org.nuxeo.ecm.core.io.download;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.platform.audit.api.AuditLogger;
import org.nuxeo.ecm.platform.audit.api.ExtendedInfo;
import org.nuxeo.ecm.platform.audit.api.LogEntry;
import org.nuxeo.runtime.api.Framework;

public class DownloadServiceImpl implements DownloadService {

    public Blob resolveBlob(DocumentModel doc, String xpath) {
        try {
            return (Blob) doc.getPropertyValue(xpath);
        } catch (NuxeoException e) {
            return null;
        }
    }

    /**
     * Only asks whether the session holds Read on the document here, ignoring the other arguments;
     * the platform evaluates its contributed download permissions with them.
     */
    public boolean checkPermission(DocumentModel doc, String xpath, Blob blob, String reason,
            Map<String, Serializable> extendedInfos) {
        return doc.getCoreSession().hasPermission(doc.getRef(), "Read");
    }

    public void logDownload(HttpServletRequest request, DocumentModel doc, String xpath, String filename,
            String reason, Map<String, Serializable> extendedInfos) {
        AuditLogger audit = Framework.getService(AuditLogger.class);
        LogEntry entry = audit.newLogEntry();
        entry.setEventId("download");
        entry.setCategory("Document");
        entry.setEventDate(new java.util.Date());
        entry.setDocUUID(doc.getId());
        entry.setDocPath(doc.getPathAsString());
        entry.setDocType(doc.getType());
        entry.setPrincipalName(doc.getPrincipal().getName());
        Map<String, ExtendedInfo> infos = new HashMap<>();
        infos.put("filename", audit.newExtendedInfo(filename));
        infos.put("reason", audit.newExtendedInfo(reason));
        if (extendedInfos != null) {
            extendedInfos.forEach((k, v) -> infos.put(k, audit.newExtendedInfo(v)));
        }
        entry.setExtendedInfos(infos);
        audit.addLogEntries(java.util.List.of(entry));
    }
}
