/* Stand-in for the platform's DocumentModelCollector (not the platform's code): iterated results are gathered in a document list. */
package org.nuxeo.ecm.automation.core.collectors;

public class DocumentModelCollector {
}
