package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The host settings of a command: the key of its scheme/host preferences and the default resources.
 * Read by {@link CommandAnnotations}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HostConfig {

    String name();

    int defaultScheme();

    int defaultHost();
}
