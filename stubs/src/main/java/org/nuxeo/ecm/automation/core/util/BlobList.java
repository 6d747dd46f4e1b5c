/* Stand-in for the platform's blob list (not the platform's code). */
package org.nuxeo.ecm.automation.core.util;

import java.util.ArrayList;

import org.nuxeo.ecm.core.api.Blob;

public class BlobList extends ArrayList<Blob> {

    private static final long serialVersionUID = 1L;
}
