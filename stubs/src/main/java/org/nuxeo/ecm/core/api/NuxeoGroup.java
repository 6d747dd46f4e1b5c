/* Stand-in for the platform's group (not the platform's code). */
package org.nuxeo.ecm.core.api;

import java.util.List;

public interface NuxeoGroup {

    String getName();

    DocumentModel getModel();

    void setParentGroups(List<String> parentGroups);
}
