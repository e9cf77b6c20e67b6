package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Path segments of a command's URL (see {@link UrlPath}); {@code path} is a single segment.
 * Read by {@link CommandAnnotations}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerPaths {

    String[] value() default {};

    String[] segments() default {};

    String[] paths() default {};

    String path() default "";
}
