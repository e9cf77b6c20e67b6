package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base class which holds strong reference on a fragment that created it, and does not hold refs on any other fragments
 *
 * @param <T> Fragment that is expected to go through Activity recreation event
 */
@LogConfig(logLevel = Level.D, logTag = "DetachableCompleteListener")
public abstract class DetachableCompleteListener<T> implements Serializable, CommandCompleteListener, SingleCommandCallback, Detachable<T> {

    /**
     * Bumping this value makes previously saved listeners fail to deserialize; the fragment
     * reference itself is never serialized.
     */
    private static final long serialVersionUID = 5053442108203105419L;
    private static final transient Log LOG = Log.getLog(DetachableCompleteListener.class);

    /**
     * Transient, so after a Bundle restore this is null until onAttach supplies the recreated
     * fragment.
     */
    private transient T mFragment;

    public DetachableCompleteListener(T fragment) {
        mFragment = fragment;
    }

    @Override
    public void onCommandComplete(Command command) {
        // A listener detached before completion drops the result silently instead of touching a
        // dead fragment.
        if (mFragment != null) {
            onComplete(mFragment, command);
        }
    }

    /**
     * Final so subclasses cannot bypass the null check; they override the three-argument
     * onComplete instead.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final <Result> void onSingleComplete(Command<?, Result> command, Result result) {
        if (mFragment != null) {
            onComplete(mFragment, command, result);
        }
    }

    /**
     * Called when command is successfully completed and manages to get a valid fragment reference
     *
     * @param fragment
     * @param command
     */
    public abstract void onComplete(@NonNull T fragment, Command command);

    /**
     * Called when command is successfully completed and manages to get a valid fragment reference
     *
     * @param fragment
     * @param command
     * @param result
     * @param <Result>
     */
    public <Result> void onComplete(T fragment, Command<?, Result> command, Result result) {
    }

    /**
     * Only clears the reference; the listener stays registered and can be reattached later.
     */
    @Override
    public void onDetach() {
        LOG.d("clear refs fragment = " + mFragment + " in " + this);
        mFragment = null;
    }

    @Override
    public void onAttach(T fragment) {
        // Reattaching the same fragment is allowed, but a different one without a prior detach
        // means two fragments would share this listener.
        if (mFragment != null && mFragment != fragment) {
            throw new IllegalArgumentException(String.format("Previous fragment (%s) hasn't been detached from %s! Research why it happens (new fragment is %s)", getDebugInfo(mFragment), this, getDebugInfo(fragment)));
        }
        LOG.d("Set reference to fragment " + fragment + " for " + this);
        mFragment = fragment;
    }

    /**
     * Final because DetachableWatcher relies on it to reject listeners registered without a
     * fragment.
     */
    @Override
    public final boolean isEmpty() {
        return mFragment == null;
    }

    /**
     * Override to give a more useful description in the onAttach error message.
     */
    protected String getDebugInfo(T fragment) {
        return String.valueOf(fragment);
    }

    @CheckForNull
    public T getFragment() {
        return mFragment;
    }

    /**
     * <p>Should be called only in {@link #onComplete(Object, Command, Object)} or {@link #onComplete(Object, Command)} callback.</p>
     * <p>In other cases, reference may be removed and exception will be thrown.</p>
     *
     * @return valid fragment reference or throws exception.
     */
    public T getFragmentOrThrow() {
        // Outside the completion callbacks the fragment may already have been detached, so this
        // fails fast rather than returning null.
        if (mFragment == null) {
            throw createAccessNullPointerException("getFragmentOrThrow()");
        }
        return mFragment;
    }

    @NonNull
    protected NullPointerException createAccessNullPointerException(String nameOfMethod) {
        return new NullPointerException(String.format(
                "Calling %s when listener is not attached. Such call is valid ONLY in access() method. " +
                        "Otherwise, presence of requested data is not guaranteed.", nameOfMethod));
    }
}
