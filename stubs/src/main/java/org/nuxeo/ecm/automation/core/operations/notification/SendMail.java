/* Stand-in for the platform's mail operation (not the platform's code): each mail is recorded in an outbox instead of sent. */
package org.nuxeo.ecm.automation.core.operations.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.DocumentModel;

@Operation(id = SendMail.ID)
public class SendMail {

    public static final String ID = "Document.Mail";

    /** Mail templates by name, as contributed. */
    public static final Map<String, String> TEMPLATES = new HashMap<>();

    /** The mails sent, each with its fields and the context's variables under "vars". */
    public static final List<Map<String, Object>> OUTBOX = new ArrayList<>();

    @Context
    protected OperationContext ctx;

    @Param(name = "from", required = false)
    protected String from;

    @Param(name = "to", required = false)
    protected StringList to;

    @Param(name = "bcc", required = false)
    protected StringList bcc;

    @Param(name = "subject", required = false)
    protected String subject;

    @Param(name = "message", required = false)
    protected String message;

    @Param(name = "HTML", required = false)
    protected boolean html;

    @OperationMethod
    public DocumentModel run(DocumentModel doc) {
        Map<String, Object> mail = new HashMap<>();
        mail.put("from", from);
        mail.put("to", to);
        mail.put("bcc", bcc);
        mail.put("subject", subject);
        mail.put("message", message != null && message.startsWith("template:")
                ? TEMPLATES.get(message.substring("template:".length())) : message);
        mail.put("HTML", html);
        mail.put("input", doc);
        mail.put("vars", new HashMap<>(ctx));
        OUTBOX.add(mail);
        return doc;
    }
}
