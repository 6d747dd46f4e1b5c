/* Stand-in for the platform's JSON date formats (not the platform's code). */
package org.nuxeo.ecm.automation.core.util;

public enum DateTimeFormat {
    W3C
}
