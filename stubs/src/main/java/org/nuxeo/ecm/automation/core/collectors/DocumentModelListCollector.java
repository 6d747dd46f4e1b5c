/* Stand-in for the platform's DocumentModelListCollector (not the platform's code): iterated results are gathered in a document list. */
package org.nuxeo.ecm.automation.core.collectors;

public class DocumentModelListCollector {
}
