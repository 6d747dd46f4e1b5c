/* Stand-in for the platform's operation chain (not the platform's code). */
package org.nuxeo.ecm.automation;

import java.util.ArrayList;
import java.util.List;

public class OperationChain {

    /**
     * The id is kept but never exposed here; the platform's chain returns it from getId().
     */
    private final String id;

    private final List<OperationParameters> operations = new ArrayList<>();

    public OperationChain(String id) {
        this.id = id;
    }

    public OperationParameters add(String operationId) {
        OperationParameters parameters = new OperationParameters(operationId);
        operations.add(parameters);
        return parameters;
    }

    public OperationChain add(OperationParameters parameters) {
        operations.add(parameters);
        return this;
    }

    public List<OperationParameters> getOperations() {
        return operations;
    }
}
