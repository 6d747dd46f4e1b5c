/* Stand-in for the platform's scripting functions (not the platform's code). */
package org.nuxeo.ecm.automation.features;

import java.util.Objects;
import java.util.stream.Collectors;

import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class PlatformFunctions {

    /** The emails of the group's members, sub-groups' members included. */
    public StringList getEmailsFromGroup(String group) {
        UserManager userManager = Framework.getService(UserManager.class);
        return userManager.getUsers().stream().filter(p -> p.isMemberOf(group)).map(p -> p.getEmail())
                          .filter(Objects::nonNull).collect(Collectors.toCollection(StringList::new));
    }
}
