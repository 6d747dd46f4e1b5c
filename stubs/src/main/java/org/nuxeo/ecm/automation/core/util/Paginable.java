/* Stand-in for the platform's paged result (not the platform's code). */
package org.nuxeo.ecm.automation.core.util;

import java.util.List;

public interface Paginable<T> extends List<T> {

    long getNumberOfPages();
}
