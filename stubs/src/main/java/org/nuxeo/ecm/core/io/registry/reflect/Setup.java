/* Stand-in for the platform's marshaller setup annotation (not the platform's code). */
package org.nuxeo.ecm.core.io.registry.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Setup {

    Instantiations mode();

    int priority() default 0;
}
