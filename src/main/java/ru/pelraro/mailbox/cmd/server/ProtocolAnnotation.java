package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.Command;

/**
 * The API type a command talks to: {@code protocol} (or {@code name}) is the name that the
 * {@code factory} (or {@code apiFactory}) turns into an {@link ApiInterface}; {@code value} may
 * carry the path segments. The nested interfaces are what an API type provides to
 * {@link NetworkCommand}. Read by {@link CommandAnnotations}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtocolAnnotation {

    String protocol() default "";

    String name() default "";

    Class<? extends ApiInterfaceCreator> factory() default ApiInterfaceCreator.class;

    Class<? extends ApiInterfaceCreator> apiFactory() default ApiInterfaceCreator.class;

    String[] value() default {};

    /**
     * Made reflectively (public no-arg constructor) from the annotation's factory class.
     */
    interface ApiInterfaceCreator {

        ApiInterface createApiInterface(String name);
    }

    /**
     * An API type: the account token it needs and the factory of its parts.
     */
    interface ApiInterface {

        String getTokenType();

        ApiFactory getApiFactory();
    }

    /**
     * The parts of an API type: the command that gets its token, the host, the session and the
     * handling of responses.
     */
    interface ApiFactory<C extends NetworkCommand> {

        Command<?, CommandStatus<?>> createAuthCommand(Context context, String login);

        CommandCallback createHostProvider(Context context);

        SessionSetter createSessionSetter(C command);

        NetworkCommand.ResponseDelegate createResponseDelegate(C command);

        NetworkResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate);
    }

    /**
     * Puts the session (a token param, a cookie or headers) on a request.
     */
    interface SessionSetter {

        void applySession(Uri.Builder builder) throws NetworkCommand.BadSessionException;

        void applySession(URLConnection connection) throws NetworkCommand.BadSessionException;
    }
}
