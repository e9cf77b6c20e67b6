/*
 * Copies incoming attachment link data onto the matching links of a message's content and writes
 * each matched link back through the DAO. Links match on file id when both have one, otherwise on
 * full name plus size in whole kilobytes. The response carries the matched content links and the
 * total row count the updates reported.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateAttachLinksCommand")
public class UpdateAttachLinksCommand extends DatabaseCommand<UpdateAttachLinksCommand.Params, AttachLink, Integer> {

    private static final Log log = Log.getLog(UpdateAttachLinksCommand.class);

    public UpdateAttachLinksCommand(Context context, Params params) {
        super(context, AttachLink.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachLink, Integer> request(Dao<AttachLink, Integer> dao) throws SQLException {
        UpdateResult result = updateChangedLinks(dao);
        return new AsyncDbHandler.CommonResponse<AttachLink, Integer>(result.links, result.updatedCount, null);
    }

    private int updateLink(Dao<AttachLink, Integer> dao, AttachLink link) throws SQLException {
        return dao.update(link);
    }

    private UpdateResult updateChangedLinks(Dao<AttachLink, Integer> dao) throws SQLException {
        List<AttachLink> links = new ArrayList<>();
        int updatedCount = 0;
        // A working copy of the content's links, so that matched links can be removed from it
        // without touching the list the content returned.
        List<AttachLink> contentLinks = new ArrayList<>(getParams().content.getAttachLinksList());

        for (AttachLink link : getParams().attachLinks) {
            for (AttachLink contentLink : contentLinks) {
                if (!isSameAttachLink(link, contentLink)) {
                    continue;
                }
                // Each content link is matched at most once: once updated and saved, it is removed
                // from the working copy. The break then leaves the inner loop at once, so the
                // for-each iterator is not used after the removal. Incoming links with no match
                // are skipped.
                contentLink.updateAttachLink(link);
                updatedCount += updateLink(dao, contentLink);
                links.add(contentLink);
                contentLinks.remove(contentLink);
                break;
            }
        }
        return new UpdateResult(links, updatedCount);
    }

    /**
     * If either link lacks a file id, both need the same full name and the same kilobyte count.
     * For example, 1500 bytes gives ceil(1.46) = 2 and 2048 bytes gives 2, so they match, while
     * 2049 bytes gives 3 and does not.
     */
    boolean isSameAttachLink(AttachLink l1, AttachLink l2) {
        if (l1.getFileId() != null && l2.getFileId() != null) {
            return l1.getFileId().equals(l2.getFileId());
        } else { // without file ids, match by name and size rounded up to whole kilobytes
            return l1.getFullName().equals(l2.getFullName())
                    && Math.ceil((float) l1.getFileSizeInBytes() / 1024) == Math.ceil((float) l2.getFileSizeInBytes() / 1024);
        }
    }

    /**
     * Holds the command's input: the message content whose links are updated and the incoming
     * links to copy from; equality compares both fields.
     */
    public static class Params {

        private final MailMessageContent content;
        private final List<AttachLink> attachLinks;

        public Params(MailMessageContent content, List<AttachLink> attachLinks) {
            this.content = content;
            this.attachLinks = attachLinks;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            if (content != null ? !content.equals(params.content) : params.content != null)
                return false;
            return !(attachLinks != null ? !attachLinks.equals(params.attachLinks) : params.attachLinks != null);

        }

        @Override
        public int hashCode() {
            int result = content.hashCode();
            result = 31 * result + attachLinks.hashCode();
            return result;
        }
    }

    /**
     * Pairs the updated links with the summed update count so request can build its response.
     */
    private static class UpdateResult {

        private final List<AttachLink> links;
        private final int updatedCount;

        public UpdateResult(List<AttachLink> links, int updatedCount) {
            this.links = links;
            this.updatedCount = updatedCount;
        }
    }
}
