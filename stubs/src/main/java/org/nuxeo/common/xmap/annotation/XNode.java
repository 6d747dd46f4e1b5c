/* Stand-in for the platform's XMap annotation (not the platform's code): maps a field to "@attribute", a child element or ".". */
package org.nuxeo.common.xmap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XNode {

    String value() default "";
}
