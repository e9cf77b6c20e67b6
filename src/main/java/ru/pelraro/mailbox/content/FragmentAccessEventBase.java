/*
 * Base access event bound to a support fragment. It takes its host context from the fragment's
 * activity and sends refusals to an error delegate found on the fragment or its activity. When the
 * event completes, it removes itself from an AccessibleFragment.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.AccessibleFragment;

/**
 * An access event run for a fragment. Refusals go to the fragment's error delegate: the one its
 * factory gives, else its activity.
 */
public abstract class FragmentAccessEventBase<T extends Fragment> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = 2113316426781563218L;

    protected FragmentAccessEventBase(T fragment) {
        super(fragment);
    }

    protected FragmentAccessEventBase(T fragment, Recoverable recoverable) {
        super(fragment, recoverable);
    }

    @Override
    protected Context getHostContext(T fragment) {
        // This is null while the fragment is not attached, because getActivity returns null then.
        return fragment.getActivity();
    }

    @Override
    protected AccessibilityErrorDelegate getErrorDelegate() {
        T fragment = getFragment();
        // A fragment that is its own delegate factory takes priority over its activity. instanceof
        // is false for a null fragment, so only the next check needs a null test.
        if (fragment instanceof AccessibilityErrorDelegateFactory) {
            return ((AccessibilityErrorDelegateFactory) fragment).createDelegate();
        }
        if (fragment != null && fragment.getActivity() instanceof AccessibilityErrorDelegate) {
            return (AccessibilityErrorDelegate) fragment.getActivity();
        }
        // Neither the fragment nor its activity supplies a delegate, so the caller gets null.
        return null;
    }

    @Override
    protected void onEventComplete() {
        T fragment = getFragment();
        // Removes this event from the fragment's detachables once it is done; other kinds of
        // fragment are left as they are.
        if (fragment instanceof AccessibleFragment) {
            ((AccessibleFragment) fragment).removeDetachable(this);
        }
    }
}
