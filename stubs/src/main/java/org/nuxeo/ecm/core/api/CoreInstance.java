/* Stand-in for the platform's session factory (not the platform's code). */
package org.nuxeo.ecm.core.api;

import java.util.function.Function;

import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class CoreInstance {

    /** The session of the running code: there is no logged-in user here, so a system one. */
    public static CloseableCoreSession openCoreSession(String repositoryName) {
        return openCoreSessionSystem(repositoryName);
    }

    public static CloseableCoreSession openCoreSession(String repositoryName, String username) {
        return new CloseableCoreSession(Framework.getService(UserManager.class).getPrincipal(username), false);
    }

    public static CloseableCoreSession openCoreSessionSystem(String repositoryName) {
        return new CloseableCoreSession(NuxeoPrincipal.system(), true);
    }

    public static CoreSession getCoreSessionSystem(String repositoryName) {
        return openCoreSessionSystem(repositoryName);
    }

    public static <R> R doPrivileged(String repositoryName, Function<CoreSession, R> function) {
        return Framework.doPrivileged(() -> function.apply(openCoreSessionSystem(repositoryName)));
    }
}
