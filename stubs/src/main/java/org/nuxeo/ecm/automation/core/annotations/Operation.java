/* Stand-in for the platform's operation annotation (not the platform's code). */
package org.nuxeo.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Operation {

    String id();

    String category() default "";

    String label() default "";

    String description() default "";

    String[] aliases() default {};
}
