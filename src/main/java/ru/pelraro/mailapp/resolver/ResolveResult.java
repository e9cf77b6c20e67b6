package ru.pelraro.mailapp.resolver;

import android.net.Uri;
import android.support.annotation.NonNull;

import ru.pelraro.mailapp.intents.BundleIntentSender;

/**
 * How a resolved link is opened: the intent action and the link, handed to an intent sender.
 */
public class ResolveResult {

    public static final String EXTRA_URI = "ru.pelraro.mailapp.resolver.EXTRA_URI";

    private final String action;
    private final Uri uri;

    public ResolveResult(@NonNull String action, @NonNull Uri uri) {
        this.action = action;
        this.uri = uri;
    }

    public String getAction() {
        return action;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Puts the link into the sender's extras (as {@link #EXTRA_URI}) and sends the action.
     */
    public void apply(@NonNull BundleIntentSender<?> sender) {
        sender.getExtras().putParcelable(EXTRA_URI, uri);
        sender.send(action);
    }

    public void applyTo(@NonNull BundleIntentSender<?> sender) {
        apply(sender);
    }
}
