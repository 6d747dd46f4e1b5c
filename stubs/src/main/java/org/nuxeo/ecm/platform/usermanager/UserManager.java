/* Stand-in for the platform's user manager (not the platform's code): users and groups as models kept in memory. */
package org.nuxeo.ecm.platform.usermanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;

/**
 * Kept entirely in memory, so users and groups last only as long as this instance.
 */
public class UserManager {

    private final Map<String, DocumentModel> users = new LinkedHashMap<>();

    private final Map<String, DocumentModel> groups = new LinkedHashMap<>();

    public DocumentModel getBareUserModel() {
        return new DocumentModel("user");
    }

    public DocumentModel createUser(DocumentModel user) {
        // An existing user with the same username is silently replaced here, whereas the
        // platform's user manager throws UserAlreadyExistsException.
        users.put((String) user.getPropertyValue("user:username"), user);
        return user;
    }

    public void updateUser(DocumentModel user) {
        createUser(user);
    }

    public NuxeoPrincipal getPrincipal(String username) {
        DocumentModel user = users.get(username);
        if (user == null) {
            // An unknown username throws here, whereas the platform's getPrincipal returns null.
            throw new NuxeoException("No user " + username);
        }
        return new NuxeoPrincipal(user, false);
    }

    public List<NuxeoPrincipal> getUsers() {
        return users.keySet().stream().map(this::getPrincipal).collect(Collectors.toList());
    }

    public DocumentModel createGroup(DocumentModel group) {
        String name = (String) group.getPropertyValue("group:groupname");
        if (groups.containsKey(name)) {
            throw new NuxeoException("Group already exists: " + name);
        }
        groups.put(name, group);
        return group;
    }

    public NuxeoGroup getGroup(String name) {
        DocumentModel model = groups.get(name);
        if (model == null) {
            return null;
        }
        NuxeoGroupImpl group = new NuxeoGroupImpl(name);
        group.setParentGroups(getParentGroups(name));
        return group;
    }

    public List<String> getParentGroups(String name) {
        DocumentModel model = groups.get(name);
        String[] parents = model == null ? null : (String[]) model.getPropertyValue("group:parentGroups");
        return parents == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(parents));
    }
}
