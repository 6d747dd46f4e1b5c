/* Stand-in for the platform's mail operation (not the platform's code): each mail is rendered with FreeMarker and recorded in an outbox instead of sent. */
package org.nuxeo.ecm.automation.core.operations.notification;

import java.io.IOException;
import java.io.StringWriter;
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

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

@Operation(id = SendMail.ID)
public class SendMail {

    public static final String ID = "Document.Mail";

    /** Mail templates by name, as contributed. */
    public static final Map<String, String> TEMPLATES = new HashMap<>();

    /** The mails sent, each with its fields and the context's variables under "vars". */
    public static final List<Map<String, Object>> OUTBOX = new ArrayList<>();

    /** Missing values render as empty text. */
    private static final Configuration FREEMARKER = new Configuration(Configuration.VERSION_2_3_35);

    static {
        FREEMARKER.setClassicCompatible(true);
    }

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

    /**
     * Only stored with the mail here; the platform's operation uses this flag to send the body as
     * HTML instead of plain text.
     */
    @Param(name = "HTML", required = false)
    protected boolean html;

    @OperationMethod
    public DocumentModel run(DocumentModel doc) throws IOException, TemplateException {
        Map<String, Object> mail = new HashMap<>();
        mail.put("from", from);
        mail.put("to", to);
        mail.put("bcc", bcc);
        mail.put("subject", subject);
        mail.put("message", render(message != null && message.startsWith("template:")
                ? TEMPLATES.get(message.substring("template:".length())) : message, doc));
        mail.put("HTML", html);
        mail.put("input", doc);
        mail.put("vars", new HashMap<>(ctx));
        OUTBOX.add(mail);
        return doc;
    }

    /** Renders the message with the context's variables and the input document as Document. */
    private String render(String source, DocumentModel doc) throws IOException, TemplateException {
        if (source == null) {
            return null;
        }
        Map<String, Object> model = new HashMap<>(ctx);
        model.put("Document", new TemplateHashModel() {
            @Override
            public TemplateModel get(String xpath) throws TemplateModelException {
                return FREEMARKER.getObjectWrapper().wrap(doc.getPropertyValue(xpath));
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
        StringWriter out = new StringWriter();
        new Template(null, source, FREEMARKER).process(model, out);
        return out.toString();
    }
}
