package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import javax.annotation.Nullable;

/**
 * Reads what a command's class annotations say: its path segments, its API type and its host
 * settings, whichever of the equivalent annotations it carries.
 */
public final class CommandAnnotations {

    private CommandAnnotations() {
    }

    /**
     * @return the path segments the command names, or null when it names none. The annotation
     *         nearest to the command's class wins, so a command's own path (bouncemsg) overrides
     *         the one its base class names (sentmsg).
     */
    @Nullable
    public static String[] getPathSegments(Class<?> command) {
        for (Class<?> type = command; type != null; type = type.getSuperclass()) {
            String[] segments = getDeclaredPathSegments(type);
            if (segments != null) {
                return segments;
            }
        }
        return null;
    }

    @Nullable
    private static String[] getDeclaredPathSegments(Class<?> command) {
        UrlPath urlPath = command.getDeclaredAnnotation(UrlPath.class);
        if (urlPath != null) {
            return firstNonEmpty(urlPath.segments(), urlPath.pathSegments(), urlPath.paths());
        }
        ServerPaths serverPaths = command.getDeclaredAnnotation(ServerPaths.class);
        if (serverPaths != null) {
            String[] single = TextUtils.isEmpty(serverPaths.path()) ? new String[0] : new String[]{serverPaths.path()};
            return firstNonEmpty(serverPaths.value(), serverPaths.segments(), serverPaths.paths(), single);
        }
        ApiPath apiPath = command.getDeclaredAnnotation(ApiPath.class);
        if (apiPath != null) {
            return apiPath.value();
        }
        RequestPath requestPath = command.getDeclaredAnnotation(RequestPath.class);
        if (requestPath != null) {
            return requestPath.segments();
        }
        ProtocolAnnotation protocol = command.getDeclaredAnnotation(ProtocolAnnotation.class);
        return protocol != null && protocol.value().length > 0 ? protocol.value() : null;
    }

    /**
     * @return the API type's name and factory class, or null when the command names none. The
     *         annotation nearest to the command's class wins, so a command's own API type
     *         overrides the one its base class names.
     */
    @Nullable
    public static ApiType getApiType(Class<?> command) {
        for (Class<?> type = command; type != null; type = type.getSuperclass()) {
            ApiType apiType = getDeclaredApiType(type);
            if (apiType != null) {
                return apiType;
            }
        }
        return null;
    }

    @Nullable
    private static ApiType getDeclaredApiType(Class<?> command) {
        ProtocolAnnotation protocol = command.getDeclaredAnnotation(ProtocolAnnotation.class);
        if (protocol != null && !(protocol.protocol().isEmpty() && protocol.name().isEmpty())) {
            return new ApiType(protocol.protocol().isEmpty() ? protocol.name() : protocol.protocol(),
                    protocol.factory() != ProtocolAnnotation.ApiInterfaceCreator.class ? protocol.factory() : protocol.apiFactory());
        }
        ApiMode apiMode = command.getDeclaredAnnotation(ApiMode.class);
        if (apiMode != null) {
            return new ApiType(apiMode.value(), apiMode.factory());
        }
        ApiBinding apiBinding = command.getDeclaredAnnotation(ApiBinding.class);
        if (apiBinding != null) {
            return new ApiType(apiBinding.name(), apiBinding.factory());
        }
        ApiConfig apiConfig = command.getDeclaredAnnotation(ApiConfig.class);
        if (apiConfig != null) {
            return new ApiType(apiConfig.name(), apiConfig.factory());
        }
        Authorization authorization = command.getDeclaredAnnotation(Authorization.class);
        if (authorization != null) {
            return new ApiType(authorization.type(), authorization.factory());
        }
        HostProvider hostProvider = command.getDeclaredAnnotation(HostProvider.class);
        if (hostProvider != null) {
            return new ApiType(hostProvider.type(), hostProvider.factory());
        }
        // a command on a host of its own settings (radar): the plain API, as the other commands
        // to a service host of their own (configuration, ads, crash upload)
        ServerCommandConfig serverConfig = command.getDeclaredAnnotation(ServerCommandConfig.class);
        return serverConfig != null ? new ApiType("LEGACY", CommandApiFactories.ApiInterfaceFactory.class) : null;
    }

    /**
     * @return a provider for the host settings the command names, or null when it names none
     */
    @Nullable
    public static CommandCallback createHostProvider(Context context, Class<?> command) {
        HostConfig hostConfig = command.getAnnotation(HostConfig.class);
        if (hostConfig != null) {
            return new PreferenceHostProvider(context, hostConfig.name(), hostConfig.defaultScheme(), hostConfig.defaultHost());
        }
        UrlHost urlHost = command.getAnnotation(UrlHost.class);
        if (urlHost != null) {
            return new PreferenceHostProvider(context, urlHost.prefKey(), urlHost.defaultScheme(), urlHost.defaultHost());
        }
        ServerCommandConfig config = command.getAnnotation(ServerCommandConfig.class);
        return config != null ? new PreferenceHostProvider(context, config.path(), config.scheme(), config.host()) : null;
    }

    private static String[] firstNonEmpty(String[]... candidates) {
        for (String[] candidate : candidates) {
            if (candidate.length > 0) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * An API type's name and the class that resolves it.
     */
    public static final class ApiType {

        private final String mName;
        private final Class<? extends ProtocolAnnotation.ApiInterfaceCreator> mCreatorClass;

        ApiType(String name, Class<? extends ProtocolAnnotation.ApiInterfaceCreator> creatorClass) {
            mName = name;
            mCreatorClass = creatorClass;
        }

        public String getApiName() {
            return mName;
        }

        public Class<? extends ProtocolAnnotation.ApiInterfaceCreator> getApiCreatorClass() {
            return mCreatorClass;
        }
    }
}
