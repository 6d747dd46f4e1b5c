/* Stand-in for the platform's properties parameter type (not the platform's code). */
package org.nuxeo.ecm.automation.core.util;

import java.util.HashMap;

public class Properties extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
