/* Stand-in for the platform's string list parameter type (not the platform's code). */
package org.nuxeo.ecm.automation.core.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
    }

    public StringList(Collection<String> items) {
        super(items);
    }
}
