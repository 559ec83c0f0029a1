/*
 * Runtime field annotation holding an optional description and one selector string for each
 * locator kind (CSS, XPath, id, name, accessibility ID), each empty unless set.
 */
package ta.annotations.elements;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a PageElement field with exactly one selector
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Element {
    String desc() default "";

    String css() default "";

    String xpath() default "";

    String id() default "";

    String name() default "";

    String accessibilityID() default "";
}
