package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a post about whole threads: the server ids of the threads ("ids", one each) and, for a
 * single thread, its last message id ("message_id_last"), which the server checks so that a
 * thread that got a new message meanwhile is not changed blindly.
 */
public class ThreadPostBaseParams extends BaseParams {

    @Param(method = HttpMethod.POST, name = "ids", type = Param.Type.COLLECTION, alias = "getThreadIds")
    private final List<MailThreadRepresentation> mRepresentations;

    @Param(method = HttpMethod.POST, name = "message_id_last")
    private final String mLastMessageId;

    public ThreadPostBaseParams(MailboxContext mailboxContext, Collection<MailThreadRepresentation> representations) {
        super(mailboxContext);
        mRepresentations = new ArrayList<>(representations);
        mLastMessageId = mRepresentations.size() == 1 ? mRepresentations.get(0).getLastMessageId() : null;
    }

    public Collection<MailThreadRepresentation> getRepresentations() {
        return mRepresentations;
    }

    /**
     * @return the local ids of the threads' representations
     */
    public Set<Integer> getRepresentationIds() {
        Set<Integer> ids = new LinkedHashSet<>();
        for (MailThreadRepresentation representation : mRepresentations) {
            ids.add(representation.getId());
        }
        return ids;
    }

    private Set<String> getThreadIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (MailThreadRepresentation representation : mRepresentations) {
            ids.add(representation.getMailThreadId());
        }
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        return getRepresentationIds().equals(((ThreadPostBaseParams) o).getRepresentationIds());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + getRepresentationIds().hashCode();
    }

    /**
     * Collects a thread's representations in the folders it is sent for.
     */
    public static class Builder {

        private final List<MailThreadRepresentation> mRepresentations = new ArrayList<>();

        /**
         * Adds the thread as it stands in the given folder.
         */
        public Builder addRepresentation(MailThreadRepresentation representation, Long folderId) {
            MailThreadRepresentation inFolder = new MailThreadRepresentation();
            inFolder.setId(representation.getId());
            inFolder.setMailThread(representation.getMailThread());
            inFolder.setLastMessageId(representation.getLastMessageId());
            inFolder.setFolderId(folderId);
            mRepresentations.add(inFolder);
            return this;
        }

        public Collection<MailThreadRepresentation> build() {
            return new ArrayList<>(mRepresentations);
        }
    }
}
