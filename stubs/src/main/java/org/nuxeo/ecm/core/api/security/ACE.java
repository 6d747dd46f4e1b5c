/* Stand-in for the platform's access control entry (not the platform's code). */
package org.nuxeo.ecm.core.api.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * No begin or end dates and no status in this stub, so every entry is always in effect, unlike the
 * platform's entries.
 */
public class ACE implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;

    private final String permission;

    private final boolean granted;

    private final String creator;

    public ACE(String username, String permission, boolean granted, String creator) {
        this.username = username;
        this.permission = permission;
        this.granted = granted;
        this.creator = creator;
    }

    public static ACEBuilder builder(String username, String permission) {
        return new ACEBuilder(username, permission);
    }

    public String getUsername() {
        return username;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return granted;
    }

    public String getCreator() {
        return creator;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ACE && username.equals(((ACE) other).username)
                && permission.equals(((ACE) other).permission) && granted == ((ACE) other).granted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, permission, granted);
    }

    @Override
    public String toString() {
        return username + ":" + permission + ":" + granted;
    }

    public static class ACEBuilder {

        private final String username;

        private final String permission;

        private boolean granted = true;

        private String creator;

        ACEBuilder(String username, String permission) {
            this.username = username;
            this.permission = permission;
        }

        public ACEBuilder creator(String creator) {
            this.creator = creator;
            return this;
        }

        public ACEBuilder isGranted(boolean granted) {
            this.granted = granted;
            return this;
        }

        public ACE build() {
            return new ACE(username, permission, granted, creator);
        }
    }
}
