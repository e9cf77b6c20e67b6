package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The host settings of a command (see {@link HostConfig}) and whether it sends session and platform params.
 * Read by {@link CommandAnnotations}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerCommandConfig {

    String path();

    int scheme();

    int host();

    boolean needAuth() default true;

    boolean needSession() default true;

    boolean needPlatformParams() default true;
}
