/* Stand-in for the platform's operation categories (not the platform's code). */
package org.nuxeo.ecm.automation.core;

public class Constants {

    public static final String CAT_DOCUMENT = "Document";

    public static final String CAT_SERVICES = "Services";

    public static final String CAT_WORKFLOW = "Workflow Context";
}
