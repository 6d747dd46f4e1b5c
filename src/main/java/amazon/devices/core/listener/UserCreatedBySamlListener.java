/*
 * After a user_created event is committed, reloads that user and, when its ssoMethod is saml in
 * any letter case, sets its groups to members and Internal_Amazon and saves it. It then mails the
 * Librarian group and next the SSO_Mgmt group through the automation SendMail operation, with the
 * userLoginSaml template and the user model as input. The work runs inside Framework.doPrivileged,
 * so the lookups and the update do not depend on the event's principal. In test mode each sender
 * fires dummySendMailEvent and sends no mail.
 */
package amazon.devices.core.listener;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationChain;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.operations.notification.SendMail;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.automation.features.PlatformFunctions;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class UserCreatedBySamlListener implements PostCommitEventListener {

    private static final Log logger = LogFactory.getLog(UserCreatedBySamlListener.class);

    /**
     * Key of the event context property that holds the new user's id.
     */
    private static final String ID_PROPERTY_KEY = "id";

    private static final String SSO_METHOD = "saml";

    /**
     * Name of the event each sender fires instead of mailing while test mode is set.
     */
    public static final String DUMMY_EMAIL_EVENT = "dummySendMailEvent";

    @Override
    public void handleEvent(EventBundle events) {
        for (Event event : events) {
            if ("user_created".equals(event.getName())) {
                EventContext eventCtx = event.getContext();
                // The id is read outside the privileged block and captured by the lambda below.
                String userId = (String) eventCtx.getProperty(ID_PROPERTY_KEY);

                Framework.doPrivileged(() -> {

                    UserManager userManager = Framework.getService(UserManager.class);
                    NuxeoPrincipal user = userManager.getPrincipal(userId);
                    String ssoMethod = (String) user.getModel().getPropertyValue("user:ssoMethod");

                    // The null check keeps equalsIgnoreCase from seeing a missing value, so users
                    // without an ssoMethod are left alone.
                    if (null != ssoMethod && SSO_METHOD.equalsIgnoreCase(ssoMethod)) {

                        List<String> groups = new ArrayList<>();
                        groups.add("members");
                        groups.add("Internal_Amazon");
                        // These two groups are set on the principal, and updateUser then writes
                        // them through the user's model.
                        user.setGroups(groups);
                        userManager.updateUser(user.getModel());

                        // Each sender catches its own OperationException and NamingException, so a
                        // mail failure to the librarians does not stop the mail to the SSO group.
                        sendEmailToLibrarians(userManager, user.getModel(), eventCtx);

                        sendEmailToSSO(userManager, user.getModel(), eventCtx);
                    }
                });
            }
        }
    }

    public void sendEmailToLibrarians(UserManager userManager, DocumentModel userModel, EventContext eventCtx) {

        // One dummy event per sender, so a saml user produces two such events in test mode.
        if (isTestModeSet()) {
            EventService eventService = Framework.getService(EventService.class);
            eventService.fireEvent(eventCtx.newEvent(DUMMY_EMAIL_EVENT));
            return;
        }

        try {
            NuxeoGroup group = userManager.getGroup("Librarian");

            // A missing Librarian group means nobody to notify, so no mail is sent.
            if (group == null) {
                return;
            }

            PlatformFunctions platformFunctions = new PlatformFunctions();

            StringList recipients = platformFunctions.getEmailsFromGroup(group.getName());

            if (recipients == null) {
                return;
            }

            // With several recipients all addresses go to bcc and to stays null, hiding them from
            // each other; for example three addresses give bcc of three, one address goes in to.
            boolean useBcc = recipients.size() > 1;

            OperationChain chain = new OperationChain("SendMailOnSamlLogin");
            chain.add(SendMail.ID)
                    .set("from", getFrom())
                    .set("to", useBcc ? null : recipients)
                    .set("bcc", useBcc ? recipients : null)
                    .set("HTML", true)
                    .set("subject", "First Login - SSO")
                    .set("message", "template:userLoginSaml");

            // The user's model is the chain input, so the template is rendered against the new
            // user.
            OperationContext ctx = new OperationContext();
            ctx.setInput(userModel);

            AutomationService automationService = Framework.getService(AutomationService.class);
            automationService.run(ctx, chain);

        } catch (OperationException | NamingException e) {
            logger.error("Unable to notify librarian(s)", e);
        }
    }

    /**
     * Same flow as sendEmailToLibrarians, with the SSO_Mgmt group as recipients and its own log
     * message.
     */
    public void sendEmailToSSO(UserManager userManager, DocumentModel userModel, EventContext eventCtx) {

        if (isTestModeSet()) {
            EventService eventService = Framework.getService(EventService.class);
            eventService.fireEvent(eventCtx.newEvent(DUMMY_EMAIL_EVENT));
            return;
        }

        try {
            NuxeoGroup group = userManager.getGroup("SSO_Mgmt");

            if (group == null) {
                return;
            }

            PlatformFunctions platformFunctions = new PlatformFunctions();

            StringList recipients = platformFunctions.getEmailsFromGroup(group.getName());

            if (recipients == null) {
                return;
            }

            boolean useBcc = recipients.size() > 1;

            OperationChain chain = new OperationChain("SendMailOnSamlLogin");
            chain.add(SendMail.ID)
                    .set("from", getFrom())
                    .set("to", useBcc ? null : recipients)
                    .set("bcc", useBcc ? recipients : null)
                    .set("HTML", true)
                    .set("subject", "First Login - SSO")
                    .set("message", "template:userLoginSaml");

            OperationContext ctx = new OperationContext();
            ctx.setInput(userModel);

            AutomationService automationService = Framework.getService(AutomationService.class);
            automationService.run(ctx, chain);

        } catch (OperationException | NamingException e) {
            logger.error("Unable to notify SSO Manager", e);
        }
    }


    /**
     * Reads the sender address from the JNDI mail session named by jndi.java.mail, java:/Mail by
     * default; lookup failures surface as NamingException, which each sender logs.
     */
    private String getFrom() throws NamingException {
        InitialContext ic = new InitialContext();
        Session session = (Session) ic.lookup(Framework.getProperty("jndi.java.mail", "java:/Mail"));
        return session.getProperty("mail.from");
    }

    /**
     * When this is true the senders skip both the JNDI lookup and the automation call.
     */
    private static boolean isTestModeSet() {
        // A configured tester name is treated as test mode as well
        return Framework.isTestModeSet() || !StringUtils.isBlank(Framework.getProperty("org.nuxeo.ecm.tester.name"));
    }


}
