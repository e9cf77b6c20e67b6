/*
 * Binds the rows of a mail folder list on top of MailFoldersAdapter, adding current-folder
 * highlighting, counters, a clean button and edge spacing. createHolder always yields a
 * FolderItemViewHolder, and bindFolder relies on that for its cast before running the base binding
 * and then this class's own. The current folder is the one whose id equals the data manager's
 * current folder id; its title, row and counter are highlighted and its title is bold.
 * getItemLayout returns a folder icon drawable chosen by folder kind.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.uikit.view.HightLightedLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailFoldersAdapter")
public class MailFoldersAdapter2 extends MailFoldersAdapter {

    private final static Log LOG = Log.getLog(MailFoldersAdapter2.class);

    /**
     * Called here only from the clean button of trash and spam rows.
     */
    public interface FolderClickListener<T extends MailBoxFolderEntry> {
        void onFolderClick(T folderEntry);
    }

    /**
     * May be null; the click handler checks it before use.
     */
    private final FolderClickListener<MailBoxFolderEntry> clickListener;

    public MailFoldersAdapter2(Context context, FolderClickListener<MailBoxFolderEntry> clickListener, ChangeListener changeListener) {
        super(context, changeListener, R.layout.folder_list_item);
        this.clickListener = clickListener;
    }

    @Override
    public void setEntries(List items) {
        super.setEntries(items);
    }

    @Override
    protected MailFoldersAdapter.FolderViewHolder createHolder(View view) {
        return newHolder(view);
    }

    /**
     * The cast relies on holders coming from createHolder, whose newHolder is typed to return
     * FolderItemViewHolder.
     */
    @Override
    protected void bindFolder(MailBoxFolderEntry item, View root, int position, MailFoldersAdapter.FolderViewHolder holder) {
        bindFolderItem(item, root, position, (FolderItemViewHolder) holder);
    }

    /**
     * The base binding runs first, and the highlight and counter settings are applied after it.
     */
    protected void bindFolderItem(MailBoxFolderEntry item, View root, int position, FolderItemViewHolder holder) {
        super.bindFolder(item, root, position, holder);
        boolean selected = item.getId() == getDataManager().getCurrentFolderId();
        holder.titleView.setHighlighted(selected);
        holder.layoutRoot.setHighlighted(selected);
        holder.titleView.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        bindCounters(item, holder);
        // The pixel sizes only decide placeholder visibility: the first row shows the top
        // placeholder and the last row shows the bottom one. A one-row list shows both, and if the
        // dimension is 0 both stay hidden.
        int spaceTop = getTopPadding(position);
        int spaceBottom = getBottomPadding(position);
        holder.topPlaceholder.setVisibility(spaceTop == 0 ? View.GONE : View.VISIBLE);
        holder.bottomPlaceholder.setVisibility(spaceBottom == 0 ? View.GONE : View.VISIBLE);
    }

    private int getTopPadding(int position) {
        if (position == 0) {
            return getContext().getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        }
        return 0;
    }

    private int getBottomPadding(int position) {
        // With getCount() of 5, only position 4 gets the bottom space; with 1, position 0 gets
        // both.
        if (position == getCount() - 1) {
            return getContext().getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        }
        return 0;
    }

    /**
     * All-mail rows show neither counter nor button. Trash and spam show the clean button instead
     * of the counter. Every other folder shows its unread count.
     */
    private void bindCounters(final MailBoxFolderEntry item, FolderItemViewHolder holder) {
        holder.counterView.setHighlighted(item.getId() == getDataManager().getCurrentFolderId());
        if (MailBoxFolder.isAllMail(item)) {
            holder.cleanButton.setVisibility(View.GONE);
            holder.counterView.setVisibility(View.GONE);
        } else if (MailBoxFolder.isTrash(item) || MailBoxFolder.isSpam(item)) {
            holder.counterView.setVisibility(View.GONE);
            bindAllMessagesCount(item, holder.cleanButton);
        } else {
            holder.cleanButton.setVisibility(View.GONE);
            bindUnreadCount(item, holder.counterView);
        }
    }

    /**
     * The button's text is not set here, only its visibility and click handling. A new listener is
     * set on each bind, so a reused row reports the item it was last bound to.
     */
    private void bindAllMessagesCount(final MailBoxFolderEntry item, final TextView textView) {
        if (item.getMessagesCount() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onFolderClick(item);
                    }
                }
            });
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * A count of 0 or below hides the view; a count of 5 shows "5".
     */
    private void bindUnreadCount(MailBoxFolderEntry item, TextView textView) {
        int count = item.getUnreadMessagesCount();
        if (count > 0) {
            textView.setText(String.valueOf(count));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The first match wins. A restricted folder shows the lock icon even when it is an inbox or
     * any other kind. A folder matching no check gets the plain folder icon.
     */
    @Override
    protected int getItemLayout(MailBoxFolderEntry mailBoxFolderEntry) {
        int subtypeResId;
        if (mailBoxFolderEntry.isAccessRestricted()) {
            subtypeResId = R.drawable.ic_folder_lock;
        } else if (MailBoxFolder.isIncoming(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_inbox;
        } else if (MailBoxFolder.isSpam(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_spam;
        } else if (MailBoxFolder.isSent(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_sent;
        } else if (MailBoxFolder.isDraft(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_drafts;
        } else if (MailBoxFolder.isTrash(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_trash;
        } else if (MailBoxFolder.isAllMail(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_archive;
        } else if (MailBoxFolder.isVirtualFlagged(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_flagged;
        } else if (MailBoxFolder.isVirtualUnread(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_unread;
        } else if (MailBoxFolder.isVirtualWithAttachments(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_attachments;
        } else if (MailBoxFolder.isDiscounts(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_discounts;
        } else if (MailBoxFolder.isMailings(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_mailings;
        } else if (MailBoxFolder.isSocials(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_users;
        } else if (MailBoxFolder.isOutbox(mailBoxFolderEntry)) {
            subtypeResId = R.drawable.ic_folder_outbox;
        } else {
            subtypeResId = R.drawable.ic_folder;
        }
        return subtypeResId;
    }

    protected FolderItemViewHolder newHolder(View view) {
        return new FolderItemViewHolder(view);
    }

    /**
     * Holds the row's views, looked up by id once, so binds need no lookups.
     */
    public final class FolderItemViewHolder extends MailFoldersAdapter.FolderViewHolder {

        private final HightLightedLayout layoutRoot;

        private final HighlightedTextView titleView;

        private final HighlightedTextView counterView;

        private final TextView cleanButton;

        private final View topPlaceholder;

        private final View bottomPlaceholder;

        public FolderItemViewHolder(View root) {
            layoutRoot = (HightLightedLayout) root.findViewById(R.id.highlighted_root_view);
            titleView = (HighlightedTextView) root.findViewById(R.id.text);
            counterView = (HighlightedTextView) root.findViewById(R.id.counter);
            cleanButton = (TextView) root.findViewById(R.id.button_clean);
            topPlaceholder = root.findViewById(R.id.top_placeholder);
            bottomPlaceholder = root.findViewById(R.id.bottom_placeholder);
        }
    }
}
