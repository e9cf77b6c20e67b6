/*
 * Loads a preview the same way PreviewLoadCommand does, but swaps in a host provider that drops
 * platform params and signing. The request URL and user agent still come from the parent's host
 * provider.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;

public class PreviewHostCommand extends PreviewLoadCommand {

    public PreviewHostCommand(Context context, Params params) {
        super(context, params);
    }

    public PreviewHostCommand(OutputStream outputStream, Context context, Params params) {
        super(outputStream, context, params);
    }

    @Override
    protected CommandCallback getHostProvider() {
        // Each call wraps a fresh provider from the parent, so any host setting the parent
        // resolves still applies.
        return new HostProviderWrapper(super.getHostProvider());
    }

    // Keeps the wrapped URL and user agent but adds no platform params and no signature
    private static class HostProviderWrapper implements CommandCallback {
        private CommandCallback delegate;

        private HostProviderWrapper(CommandCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public Uri.Builder getUrlBuilder() {
            // The builder is returned exactly as the delegate made it. Whatever the delegate put
            // in it stays, and nothing is added afterwards.
            return delegate.getUrlBuilder();
        }

        @Override
        public String getUserAgent() {
            return delegate.getUserAgent();
        }

        @Override
        public void getPlatformSpecificParams(Uri.Builder builder) {
        }

        @Override
        public void sign(Uri.Builder builder, SignatureSource signatureSource) {

        }
    }
}
