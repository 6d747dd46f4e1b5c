/* Stand-in for the platform's principal (not the platform's code): a user model and its groups, parents included. */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class NuxeoPrincipal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DocumentModel model;

    private final boolean system;

    public NuxeoPrincipal(DocumentModel model, boolean system) {
        this.model = model;
        this.system = system;
    }

    public static NuxeoPrincipal system() {
        DocumentModel model = new DocumentModel("user");
        model.setPropertyValue("user:username", "system");
        return new NuxeoPrincipal(model, true);
    }

    public String getName() {
        return (String) model.getPropertyValue("user:username");
    }

    /**
     * Always the principal's own name in this stub; the platform gives the originating user when
     * one is set.
     */
    public String getActingUser() {
        return getName();
    }

    public String getEmail() {
        return (String) model.getPropertyValue("user:email");
    }

    public DocumentModel getModel() {
        return model;
    }

    public List<String> getGroups() {
        String[] groups = (String[]) model.getPropertyValue("user:groups");
        return groups == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(groups));
    }

    public void setGroups(List<String> groups) {
        model.setPropertyValue("user:groups", groups.toArray(new String[0]));
    }

    /** Direct groups and, through the user manager, their parent groups. */
    public List<String> getAllGroups() {
        List<String> all = new ArrayList<>();
        UserManager userManager = Framework.getService(UserManager.class);
        List<String> pending = getGroups();
        while (!pending.isEmpty()) {
            String group = pending.remove(0);
            if (!all.contains(group)) {
                all.add(group);
                pending.addAll(userManager.getParentGroups(group));
            }
        }
        return all;
    }

    public boolean isMemberOf(String group) {
        return getAllGroups().contains(group);
    }

    public boolean isAdministrator() {
        return system || isMemberOf("administrators");
    }
}
