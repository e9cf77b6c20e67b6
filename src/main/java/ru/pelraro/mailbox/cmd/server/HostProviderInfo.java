package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The host settings of a command: the preference key ({@code getName}), the string resources of
 * the default scheme and host (primary, else the fallback pair), and the params policy (user
 * agent, default params, signature). {@link NetworkCommand#createHostProvider(HostProviderInfo)}
 * turns it into the command's host provider.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HostProviderInfo {

    String getName();

    int getPrimaryKeyRes() default 0;

    int getPrimaryDefaultRes() default 0;

    int getFallbackKeyRes() default 0;

    int getFallbackDefaultRes() default 0;

    boolean getFirstPolicyParam() default true;

    boolean getSecondPolicyParam() default true;

    boolean getThirdPolicyParam() default true;
}
