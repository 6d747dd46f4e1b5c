/* Stand-in for the platform's naming context (not the platform's code): serves the mail session named by jndi.java.mail, its sender from the mail.from property. */
package org.nuxeo.runtime.jtajca;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.nuxeo.runtime.api.Framework;

public class NamingContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    if ("close".equals(method.getName())) {
                        return null;
                    }
                    if ("lookup".equals(method.getName())
                            && Framework.getProperty("jndi.java.mail", "java:/Mail").equals(String.valueOf(args[0]))) {
                        Properties properties = new Properties();
                        properties.setProperty("mail.from", Framework.getProperty("mail.from", "noreply@localhost"));
                        return Session.getInstance(properties);
                    }
                    // Any other lookup or call, such as bind, throws NameNotFoundException here,
                    // unlike the platform's naming context, which also binds and serves other
                    // names.
                    throw new NameNotFoundException(String.valueOf(args == null ? method.getName() : args[0]));
                });
    }
}
