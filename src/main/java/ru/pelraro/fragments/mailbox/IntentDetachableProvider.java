/*
 * Strategies for taking Detachable objects out of an activity Intent. The empty base returns an
 * empty collection, and TransitionRemovingProvider also strips the "extra_mail_view_transition"
 * extra. ExtraIntentDetachableProvider reads that extra as an integer id and looks it up in the
 * context's EventIdRegistry. It returns any match in a list and drops the extra whenever the
 * intent has extras.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.util.EventIdRegistry;

public interface IntentDetachableProvider<T> {

    Collection<Detachable<T>> collectDetachables(Intent intent);

    /**
     * Hands no detachables to the fragment and leaves the transition extra to the fragment it is
     * meant for.
     */
    class Default<T> extends EmptyIntentDetachableProvider<T> {
    }

    /**
     * Hands no detachables to the fragment and drops the transition extra.
     */
    class DefaultImpl<T> extends TransitionRemovingProvider<T> {
    }

    class TransitionRemovingProvider<T> extends EmptyIntentDetachableProvider<T> {
        @Override
        public Collection<Detachable<T>> collectDetachables(Intent intent) {
            // The extra is removed before delegating, so it is gone even though nothing is
            // returned.
            intent.removeExtra("extra_mail_view_transition");
            return super.collectDetachables(intent);
        }
    }

    class EmptyIntentDetachableProvider<T> implements IntentDetachableProvider<T> {

        @Override
        public Collection<Detachable<T>> collectDetachables(Intent intent) {
            // Collections.emptyList() is immutable, so callers must not add to the result.
            return Collections.emptyList();
        }
    }

    class ExtraIntentDetachableProvider<T> extends EmptyIntentDetachableProvider<T> {

        private final Context context;

        public ExtraIntentDetachableProvider(Context context) {
            this.context = context;
        }

        @Override
        public Collection<Detachable<T>> collectDetachables(Intent intent) {
            Bundle extras = intent.getExtras();
            // A mutable list, unlike the base's empty one, holding at most one entry.
            List<Detachable<T>> detachables = new ArrayList<>();
            if (extras != null) {
                String transitionId = extras.getString("extra_mail_view_transition", null);
                if (!TextUtils.isEmpty(transitionId)) {
                    // The id must be a decimal integer string, for example "42" gives 42; anything
                    // else throws NumberFormatException. A missing or empty extra skips the
                    // lookup.
                    int id = Integer.parseInt(transitionId);
                    // The registry result is cast unchecked to Detachable; a null result adds
                    // nothing.
                    Detachable detachable = (Detachable) EventIdRegistry.from(context).findDeattachable(id);
                    if (detachable != null) {
                        detachables.add(detachable);
                    }
                }
                // Removing the extra after reading it means a second call on the same intent
                // returns an empty list.
                intent.removeExtra("extra_mail_view_transition");
            }
            return detachables;
        }
    }
}
