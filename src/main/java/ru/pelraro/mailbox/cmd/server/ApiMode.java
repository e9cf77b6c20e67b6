package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The API type (a name the factory knows, e.g. TORNADO_MPOP) a command talks to.
 * Read by {@link CommandAnnotations}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiMode {

    String value();

    Class<? extends ProtocolAnnotation.ApiInterfaceCreator> factory();
}
