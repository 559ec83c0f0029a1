/*
 * Runtime-retained field annotation that gives an @Element field its Chrome selectors, with one
 * attribute for each of five locator kinds.
 */
package ta.annotations.elements;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Selector of an @Element field that wins on Chrome
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ChromeBy {
    String css() default "";

    String xpath() default "";

    String id() default "";

    String name() default "";

    String accessibilityID() default "";
}
