package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The API type a command talks to (see {@link ApiMode}).
 * Read by {@link CommandAnnotations}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HostProvider {

    String type();

    Class<? extends ProtocolAnnotation.ApiInterfaceCreator> factory();
}
