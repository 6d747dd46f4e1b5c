/* Stand-in for the platform's audit extended info (not the platform's code). */
package org.nuxeo.ecm.platform.audit.api;

import java.io.Serializable;

public class ExtendedInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Serializable value;

    public ExtendedInfo(Serializable value) {
        this.value = value;
    }

    public Serializable getSerializableValue() {
        return value;
    }
}
