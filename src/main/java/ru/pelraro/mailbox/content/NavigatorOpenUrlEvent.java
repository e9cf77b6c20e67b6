/*
 * Opens a URL for a mailbox fragment by resolving it asynchronously and applying the result to the
 * fragment's activity on the main thread. The event finishes through onEventComplete whether
 * resolution succeeds, fails or is cancelled.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailapp.resolver.intents.OpenUrlIntent;
import ru.pelraro.mailapp.resolver.ResolveResult;
import ru.pelraro.mailapp.resolver.ResolverProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.utils.Locator;

public class NavigatorOpenUrlEvent<T extends BaseMailboxFragment> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = 2480243390492898931L;

    @NonNull
    private final String mUrl;

    public NavigatorOpenUrlEvent(@NonNull T fragment, @NonNull String url) {
        super(fragment);
        mUrl = url;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        Locator.from(getAppContextOrThrow()).locate(ResolverProvider.class).resolve(mUrl).observe(MainThreadProvider.get(), new NavigatorObserver());
    }

    private class NavigatorObserver implements CommandFuture.CommandCallback<ResolveResult> {

        @Override
        public void onDone(ResolveResult command) {
            T fragment = getFragment();
            // The fragment may have been detached while resolution ran, so the result is applied
            // only if the fragment still exists and is added, and a result arrived; otherwise the
            // result is dropped.
            if (fragment != null && fragment.isAdded() && command != null) {
                command.apply(new OpenUrlIntent(fragment.getActivity()));
            }
            onEventComplete();
        }

        @Override
        public void onError(Exception error) {
            onEventComplete();
        }

        @Override
        public void onCancelled() {
            onEventComplete();
        }
    }
}
