/* Stand-in for the platform's audit logger (not the platform's code): entries kept in memory. */
package org.nuxeo.ecm.platform.audit.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuditLogger {

    private final List<LogEntry> entries = new ArrayList<>();

    public LogEntry newLogEntry() {
        return new LogEntry();
    }

    public ExtendedInfo newExtendedInfo(Serializable value) {
        return new ExtendedInfo(value);
    }

    public void addLogEntries(List<LogEntry> newEntries) {
        entries.addAll(newEntries);
    }

    public List<LogEntry> getLogEntries() {
        return entries;
    }
}
