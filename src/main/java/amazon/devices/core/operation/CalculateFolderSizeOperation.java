/*
 * Returns a readable size string for the input document, computed by AMZDUtils.getFolderSize and
 * then formatted by AMZDUtils.formatSize.
 */
package amazon.devices.core.operation;

import amazon.devices.core.common.AMZDUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

@Operation(id = CalculateFolderSizeOperation.ID, category = "Document", label = "AMZD.CalculateFolderSize", description = "Calculate folders' sizes")
public class CalculateFolderSizeOperation {

    public static final String ID = "AMZD.CalculateFolderSize";

    protected static final Log log = LogFactory.getLog(CalculateFolderSizeOperation.class);

    @Context
    protected CoreSession session;


    @OperationMethod
    public String run(DocumentModel target) {
        // The output is display text, not the document, so anything chained after this receives a
        // String.
        return AMZDUtils.formatSize(AMZDUtils.getFolderSize(target));
    }

}
