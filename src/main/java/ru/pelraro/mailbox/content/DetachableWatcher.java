/*
 * Keeps the detachable callbacks owned by one host so they outlive recreation of that host. attach
 * first restores callbacks saved in a Bundle and then connects every active callback to the new
 * target. detach clears each callback's reference and drops those flagged single-detach, and save
 * writes only the recoverable entries under one key. Entries wrap a Detachable with its
 * SingleDetach and Recoverable flags and compare by the Detachable alone, so a Detachable appears
 * at most once in the active list. Removed callbacks move to a completed list that detach still
 * clears but attach and save never touch.
 */
package ru.pelraro.mailbox.content;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.fragments.mailbox.IntentDetachableProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DetachableWatcher")
public class DetachableWatcher<T> implements AccessStateVisitorAcceptor {

    private static final Log LOG = Log.getLog(DetachableWatcher.class);
    /**
     * Bundle key used by both save and handleBundle, so restored state finds the saved holder.
     */
    private final String EXTRA_CALLBACKS = "access_callback";
    private final List<DetachableEntry<T>> mCallbacks = new ArrayList<>();
    /**
     * Filled only by remove; these entries are detached on every detach and emptied only by clear.
     */
    private final List<DetachableEntry<T>> mCompletedCallbacks = new ArrayList<>();

    private List<DetachableEntry<T>> getCallbacks() {
        return mCallbacks;
    }

    @SuppressWarnings("unchecked")
    public void attach(T target, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            handleBundle(savedInstanceState);
        }
        for (DetachableEntry<T> detachable : mCallbacks) {
            detachable.getDetachable().onAttach(target);
            LOG.d("restore and add callback + '" + detachable + "' to list");
        }
    }

    private void handleBundle(Bundle savedInstanceState) {
        LOG.d("serialize detachable callbacks");
        // getSerializable returns null when nothing was saved under the key, hence the check;
        // restored callbacks are re-added with default flags (not single-detach, recoverable), not
        // the flags they were saved with.
        final DetachableHolder<T> serializable = (DetachableHolder<T>) savedInstanceState.getSerializable(EXTRA_CALLBACKS);
        if (serializable != null) {
            for (DetachableEntry<T> holder : serializable.mDetachables) {
                LOG.d("restore and add callback + '" + holder + "' to list");
                add(holder.getDetachable());
            }
        }
    }

    public void save(Bundle outState) {
        LOG.d("serialize detachable callbacks");
        // Wraps the recoverable entries in one DetachableHolder so a single Serializable holds
        // them all.
        outState.putSerializable(EXTRA_CALLBACKS, new DetachableHolder<T>(getRestorableCallbacks()));
    }

    private List<DetachableEntry<T>> getRestorableCallbacks() {
        final List<DetachableEntry<T>> serializableDetachableList = new ArrayList<>();
        for (DetachableEntry<T> entry : mCallbacks) {
            if (entry.getRestorable().isRecoverable()) {
                LOG.d("Callback " + entry.getDetachable() + " is going to be serialized");
                serializableDetachableList.add(entry);
            }
        }
        return serializableDetachableList;
    }

    public void detach() {
        // Iterator.remove drops single-detach entries while looping without a
        // ConcurrentModificationException; the other entries stay for the next attach.
        final Iterator<DetachableEntry<T>> iterator = mCallbacks.iterator();
        while (iterator.hasNext()) {
            DetachableEntry<T> entry = iterator.next();
            LOG.d("detach callback = " + entry.getDetachable());
            entry.getDetachable().onDetach();
            if (entry.getSingleDetach().isSingleDetach()) {
                LOG.d("remove callback = " + entry.getDetachable());
                iterator.remove();
            }
        }
        for (DetachableEntry<T> entry : mCompletedCallbacks) {
            entry.getDetachable().onDetach();
        }
    }

    /**
     * Rejects a detachable whose isEmpty is true, that is one holding no target when added; for
     * DetachableCompleteListener this means its fragment is null.
     */
    private static <T> void validateDetachable(Detachable<T> detachable) {
        if (detachable.isEmpty()) {
            throw new IllegalArgumentException("Dangerous! Detachable = " + detachable + " class = " + detachable.getClass() + " without reference!");
        }
    }

    /**
     * Each detachable from the factory must be a TransitionAccessEvent; the first one that is not
     * throws, leaving the earlier ones already added with default flags and unvalidated.
     */
    public final void add(Intent intent, IntentDetachableProvider<T> factory) {
        for (Detachable<T> fragment : factory.collectDetachables(intent)) {
            if (!(fragment instanceof TransitionAccessEvent)) {
                throw new IllegalArgumentException("detachable = " + fragment + " must be extended from TransitionAccessEvent. Current class = " + fragment.getClass());
            }
            add(fragment);
        }
    }

    /**
     * Default flags mean the callback survives detach and is written by save.
     */
    public Detachable<T> addOrThrow(Detachable<T> detachable) {
        validateDetachable(detachable);
        return add(detachable, new SingleDetach.False(), new Recoverable.True());
    }

    public Detachable<T> addOrThrow(Detachable<T> detachable, Recoverable restorable) {
        validateDetachable(detachable);
        return add(detachable, restorable);
    }

    public Detachable<T> addOrThrow(Detachable<T> detachable, SingleDetach singleDetach, Recoverable restorable) {
        validateDetachable(detachable);
        return add(detachable, singleDetach, restorable);
    }

    private Detachable<T> add(Detachable<T> detachable) {
        return add(detachable, new SingleDetach.False(), new Recoverable.True());
    }

    private Detachable<T> add(Detachable<T> detachable, Recoverable restorable) {
        return add(detachable, new SingleDetach.False(), restorable);
    }

    /**
     * Because equality uses only the wrapped Detachable, re-adding it with other flags keeps the
     * first entry and its flags; the argument is returned either way.
     */
    private Detachable<T> add(Detachable<T> detachable, SingleDetach singleDetach, Recoverable restorable) {
        DetachableEntry<T> entry = new DetachableEntry<>(detachable, singleDetach, restorable);
        if (!mCallbacks.contains(entry)) {
            LOG.d("add detachable" + entry.getDetachable());
            mCallbacks.add(entry);
        }
        return detachable;
    }

    public boolean contains(final DetachableEntry<T> detachable) {
        return mCallbacks.contains(detachable);
    }

    protected DetachableEntry<T> get(int index) {
        return getCallbacks().get(index);
    }

    protected int indexOf(DetachableEntry<T> detachableEntry) {
        return getCallbacks().indexOf(detachableEntry);
    }

    /**
     * The temporary entry equals the stored one by its Detachable, so the removal finds it; the
     * completed copy gets default flags.
     */
    public void remove(Detachable<T> detachable) {
        LOG.d("remove detachable = " + detachable);
        mCompletedCallbacks.add(new DetachableEntry<>(detachable));
        mCallbacks.remove(new DetachableEntry<>(detachable));
    }

    public void clear() {
        LOG.d("clear detachables");
        mCallbacks.clear();
        mCompletedCallbacks.clear();
    }

    public int size() {
        return mCallbacks.size();
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        for (DetachableEntry<T> entry : mCallbacks) {
            entry.acceptVisitor(visitor);
        }
    }

    /**
     * Serializable so it can be stored in the Bundle, which also requires the wrapped Detachable
     * and flag objects to be serializable.
     */
    static class DetachableEntry<T> implements Serializable, AccessStateVisitorAcceptor {
        private static final long serialVersionUID = -4169745635089849L;
        private final Detachable<T> mDetachable;
        private final SingleDetach mSingleDetach;
        private final Recoverable mRestorable;

        DetachableEntry(Detachable<T> detachable, SingleDetach singleDetach, Recoverable restorable) {
            mDetachable = detachable;
            mSingleDetach = singleDetach;
            mRestorable = restorable;
        }

        DetachableEntry(Detachable<T> detachable) {
            this(detachable, new SingleDetach.False(), new Recoverable.True());
        }

        public Detachable<T> getDetachable() {
            return mDetachable;
        }

        public SingleDetach getSingleDetach() {
            return mSingleDetach;
        }

        public Recoverable getRestorable() {
            return mRestorable;
        }

        @Override
        public void acceptVisitor(Visitor visitor) {
            // Only detachables that are themselves acceptors see the visitor; others are skipped.
            if (mDetachable instanceof AccessStateVisitorAcceptor) {
                ((AccessStateVisitorAcceptor) mDetachable).acceptVisitor(visitor);
            }
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash ignore the flags, so an entry built around a bare Detachable
            // matches one added with any flags.
            return other != null &&
                    other instanceof DetachableEntry &&
                    mDetachable.equals(((DetachableEntry) other).getDetachable());
        }

        @Override
        public int hashCode() {
            return mDetachable.hashCode();
        }
    }

    /**
     * Serialized container written under EXTRA_CALLBACKS by save and read back through
     * mDetachables in handleBundle.
     */
    static class DetachableHolder<T> implements Serializable {
        private static final long serialVersionUID = -1169369815253089849L;
        public final Collection<DetachableEntry<T>> mDetachables;

        DetachableHolder(Collection<DetachableEntry<T>> mDetachables) {
            this.mDetachables = mDetachables;
        }
    }
}
