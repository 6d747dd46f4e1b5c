/* Stand-in for the platform's document reference (not the platform's code). */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public interface DocumentRef extends Serializable {

    Object reference();
}
