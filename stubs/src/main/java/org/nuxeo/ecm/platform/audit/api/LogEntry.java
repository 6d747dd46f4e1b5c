/* Stand-in for the platform's audit entry (not the platform's code). */
package org.nuxeo.ecm.platform.audit.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogEntry {

    private String eventId;

    private Date eventDate;

    private String category;

    private String docUUID;

    private String docPath;

    private String docType;

    private String comment;

    private String principalName;

    private String repositoryId;

    private String docLifeCycle;

    private Map<String, ExtendedInfo> extendedInfos = new HashMap<>();

    /** A field by its name, as page provider predicates name them. */
    public Object get(String field) {
        switch (field) {
        case "eventId":
            return eventId;
        case "eventDate":
            return eventDate;
        case "category":
            return category;
        case "docUUID":
            return docUUID;
        case "docPath":
            return docPath;
        case "principalName":
            return principalName;
        default:
            // Only these six fields can be named. A predicate or sort on another entry column,
            // such as docType or docLifeCycle, throws here, while the platform's audit queries
            // accept them.
            throw new IllegalArgumentException("No audit field " + field);
        }
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDocUUID() {
        return docUUID;
    }

    public void setDocUUID(String docUUID) {
        this.docUUID = docUUID;
    }

    public String getDocPath() {
        return docPath;
    }

    public void setDocPath(String docPath) {
        this.docPath = docPath;
    }

    /**
     * There is no getter for docType, comment or repositoryId here, and no entry id or log date,
     * all of which the platform's entries have.
     */
    public void setDocType(String docType) {
        this.docType = docType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getDocLifeCycle() {
        return docLifeCycle;
    }

    public void setDocLifeCycle(String docLifeCycle) {
        this.docLifeCycle = docLifeCycle;
    }

    public Map<String, ExtendedInfo> getExtendedInfos() {
        return extendedInfos;
    }

    public void setExtendedInfos(Map<String, ExtendedInfo> extendedInfos) {
        this.extendedInfos = extendedInfos;
    }
}
