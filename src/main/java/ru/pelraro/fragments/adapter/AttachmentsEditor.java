package ru.pelraro.fragments.adapter;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;

/**
 * The attachments of a message being written, and the money attached to it.
 * <ul>
 * <li>new attachments: files added while writing (from the device, other apps or the cloud);</li>
 * <li>forwarded attachments: attachments of a message on the server (forwarded, or of the draft
 * being edited), which the server copies;</li>
 * <li>uploaded attachments: attachments the IMAP sending already loaded for the message.</li>
 * </ul>
 * The editor remembers the state it was made from, so it can tell whether the user changed the
 * attachments. For the web sending it also learns which attachments the server already holds for
 * the message, to work out what to upload and what to remove there.
 */
public class AttachmentsEditor {

    private State state;
    private final State initialState;
    private List<Attach> serverAttachments = new ArrayList<>();
    @Nullable
    private ChangeListener changeListener;

    public AttachmentsEditor() {
        this(new State());
    }

    public AttachmentsEditor(State state) {
        this.state = new State(state);
        this.initialState = new State(state);
    }

    public AttachmentsEditor(AttachmentsEditor copy) {
        this.state = new State(copy.state);
        this.initialState = new State(copy.initialState);
        this.serverAttachments = new ArrayList<>(copy.serverAttachments);
        this.changeListener = copy.changeListener;
    }

    public void setChangeListener(@Nullable ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * A snapshot of the attachments, to be saved and given back to {@link #AttachmentsEditor(State)}.
     */
    public State getState() {
        return new State(state);
    }

    public void add(MailAttacheEntry entry) {
        if (entry.getSourceType() == MailAttacheEntry.SourceType.VIRTUAL) {
            state.forwarded.add(entry);
        } else {
            state.added.add(entry);
        }
        notifyChanged();
    }

    /**
     * Adds a file of the device as a new attachment.
     */
    public void add(File file) {
        add(new MailAttacheEntryLocalFile(file.length(), file.getName(), file.getAbsolutePath(),
                Uri.fromFile(file).toString(), null));
    }

    public void addAttachments(Collection<MailAttacheEntry> entries) {
        for (MailAttacheEntry entry : entries) {
            add(entry);
        }
    }

    public void removeAttachment(MailAttacheEntry entry) {
        if (state.added.remove(entry) | state.forwarded.remove(entry) | state.uploaded.remove(entry)) {
            notifyChanged();
        }
    }

    /**
     * Puts the scaled copies of pictures in place of the new attachments they were made from
     * (the one with the same name); scaled entries matching no attachment are added.
     */
    public void applyScaledAttachments(List<MailAttacheEntry> scaled) {
        for (MailAttacheEntry entry : scaled) {
            int index = indexOfName(state.added, entry.getFullName());
            if (index >= 0) {
                state.added.set(index, entry);
            } else {
                state.added.add(entry);
            }
        }
        notifyChanged();
    }

    private static int indexOfName(List<MailAttacheEntry> entries, String fullName) {
        for (int i = 0; i < entries.size(); i++) {
            if (TextUtils.equals(entries.get(i).getFullName(), fullName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every attachment of the message: new, forwarded and uploaded.
     */
    public List<MailAttacheEntry> getAttachments() {
        List<MailAttacheEntry> all = new ArrayList<>(state.added);
        all.addAll(state.forwarded);
        all.addAll(state.uploaded);
        return all;
    }

    public ArrayList<MailAttacheEntry> getNewAttachments() {
        return new ArrayList<>(state.added);
    }

    public ArrayList<MailAttacheEntry> getForwardedAttachments() {
        return new ArrayList<>(state.forwarded);
    }

    /**
     * The attachments the IMAP sending has to load from the device.
     */
    public List<MailAttacheEntry> getLocalAttachments() {
        return new ArrayList<>(state.added);
    }

    public void setLocalAttachments(List<MailAttacheEntry> entries) {
        state.added = new ArrayList<>(entries);
    }

    /**
     * The attachments the IMAP sending has to load from the server.
     */
    public List<MailAttacheEntry> getRemoteAttachments() {
        return new ArrayList<>(state.forwarded);
    }

    public void setRemoteAttachments(List<MailAttacheEntry> entries) {
        state.forwarded = new ArrayList<>(entries);
    }

    public List<MailAttacheEntry> getUploadedAttachments() {
        return new ArrayList<>(state.uploaded);
    }

    public void setUploadedAttachments(List<MailAttacheEntry> entries) {
        state.uploaded = new ArrayList<>(entries);
    }

    /**
     * The attachments the server holds for the message (as its send parameters tell).
     */
    public void setServerAttachments(List<Attach> attachments) {
        serverAttachments = new ArrayList<>(attachments);
    }

    /**
     * The attachments of the message that the server does not hold yet.
     */
    public List<MailAttacheEntry> getAttachmentsToUpload() {
        List<MailAttacheEntry> toUpload = new ArrayList<>();
        for (MailAttacheEntry entry : getAttachments()) {
            if (findServerAttachment(entry) == null) {
                toUpload.add(entry);
            }
        }
        return toUpload;
    }

    /**
     * The file ids of the attachments the server holds that are no longer in the message.
     */
    public List<String> getAttachmentsToRemove() {
        Set<Attach> kept = Collections.newSetFromMap(new IdentityHashMap<Attach, Boolean>());
        for (MailAttacheEntry entry : getAttachments()) {
            Attach attach = findServerAttachment(entry);
            if (attach != null) {
                kept.add(attach);
            }
        }
        List<String> toRemove = new ArrayList<>();
        for (Attach attach : serverAttachments) {
            if (!kept.contains(attach)) {
                toRemove.add(attach.getFileId());
            }
        }
        return toRemove;
    }

    /**
     * The server attachment that is this entry: the one with its file id, else the one with its
     * name and size.
     */
    @Nullable
    private Attach findServerAttachment(MailAttacheEntry entry) {
        for (Attach attach : serverAttachments) {
            if (entry.getFileId() != null && entry.getFileId().equals(attach.getFileId())) {
                return attach;
            }
        }
        for (Attach attach : serverAttachments) {
            if (TextUtils.equals(entry.getFullName(), attach.getFullName())
                    && entry.getSize() == attach.getFileSizeInBytes()) {
                return attach;
            }
        }
        return null;
    }

    public long calculateSize(Collection<? extends MailAttacheEntry> entries) {
        long size = 0;
        for (MailAttacheEntry entry : entries) {
            size += entry.getSize();
        }
        return size;
    }

    public long getAttachmentsSize(Collection<? extends MailAttacheEntry> entries) {
        return calculateSize(entries);
    }

    public List<AttachMoney> getMoney() {
        return new ArrayList<>(state.money);
    }

    /**
     * A message carries at most one money transfer: this one takes the place of any other.
     */
    public void setMoney(AttachMoney money) {
        state.money.clear();
        state.money.add(money);
        notifyChanged();
    }

    /**
     * The transfer a loaded message carries, if it has one.
     */
    public void setMoney(Collection<AttachMoney> money) {
        if (!money.isEmpty()) {
            setMoney(money.iterator().next());
        }
    }

    public void removeMoney() {
        if (!state.money.isEmpty()) {
            state.money.clear();
            notifyChanged();
        }
    }

    public boolean hasMoney() {
        return !state.money.isEmpty();
    }

    public boolean isEmpty() {
        return getAttachments().isEmpty() && state.money.isEmpty();
    }

    /**
     * Whether attachments were added or removed since the editor was made.
     */
    public boolean isModified() {
        return !state.added.equals(initialState.added) || !state.forwarded.equals(initialState.forwarded)
                || !state.uploaded.equals(initialState.uploaded);
    }

    /**
     * Whether attachments or the money were changed since the editor was made.
     */
    public boolean hasChanges() {
        return isModified() || !state.money.equals(initialState.money);
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onAttachmentsChanged();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AttachmentsEditor that = (AttachmentsEditor) o;
        return state.equals(that.state) && serverAttachments.equals(that.serverAttachments);
    }

    @Override
    public int hashCode() {
        return 31 * state.hashCode() + serverAttachments.hashCode();
    }

    @Override
    public String toString() {
        return "AttachmentsEditor{added=" + state.added + ", forwarded=" + state.forwarded
                + ", uploaded=" + state.uploaded + ", money=" + state.money + '}';
    }

    /**
     * Told whenever the attachments or the money change.
     */
    public interface ChangeListener {
        void onAttachmentsChanged();
    }

    /**
     * The attachments and money of an editor, kept when the screen or the message is saved.
     */
    public static class State implements Serializable {

        private static final long serialVersionUID = 4203394846502337137L;

        private ArrayList<MailAttacheEntry> added = new ArrayList<>();
        private ArrayList<MailAttacheEntry> forwarded = new ArrayList<>();
        private ArrayList<MailAttacheEntry> uploaded = new ArrayList<>();
        private ArrayList<AttachMoney> money = new ArrayList<>();

        State() {
        }

        State(State copy) {
            added = new ArrayList<>(copy.added);
            forwarded = new ArrayList<>(copy.forwarded);
            uploaded = new ArrayList<>(copy.uploaded);
            money = new ArrayList<>(copy.money);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            State that = (State) o;
            return added.equals(that.added) && forwarded.equals(that.forwarded) && uploaded.equals(that.uploaded)
                    && money.equals(that.money);
        }

        @Override
        public int hashCode() {
            return ((added.hashCode() * 31 + forwarded.hashCode()) * 31 + uploaded.hashCode()) * 31 + money.hashCode();
        }
    }
}
