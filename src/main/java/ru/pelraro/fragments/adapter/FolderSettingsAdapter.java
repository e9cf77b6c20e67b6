/*
 * Drives the folder list on a settings screen. Each row shows an icon picked from the folder's
 * kind, the folder's name, and edit and delete controls that appear only for editable folders.
 * Inflated rows are reused through a ViewHolder kept in the view's default tag. Each row's edit
 * and delete views hold the bound folder as their tag and share the two click listeners passed to
 * the constructor, so those listeners find the folder through the clicked view's tag. setFolders
 * only swaps the list reference and notifies no observers, so refreshing the list is left to the
 * caller.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderSettingsAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied: getFolders hands out this same list, and hasChildFolder scans
     * all of it whenever a row is bound.
     */
    private List<MailBoxFolder> folders;

    private final LayoutInflater inflater;
    private final Context context;
    private final View.OnClickListener onIconClick;
    private final View.OnClickListener onDeleteClick;

    public FolderSettingsAdapter(Context context, View.OnClickListener onIconClick, View.OnClickListener onDeleteClick) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Starts empty so getCount is 0 and getView is never asked for a row before setFolders
        // runs.
        folders = new ArrayList<MailBoxFolder>();
        this.onIconClick = onIconClick;
        this.onDeleteClick = onDeleteClick;
    }

    /**
     * Passing null makes the next getCount throw a NullPointerException, because folders.size() is
     * called directly.
     */
    public void setFolders(List<MailBoxFolder> folders) {
        this.folders = folders;
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the folder's own id, not its position in the list.
        return folders.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MailBoxFolder folder = getFolder(position);
        if (folder != null) {
            if (convertView == null) {
                // A holder is built only when a new row is inflated; a recycled convertView
                // already carries its holder in the default tag.
                convertView = inflater.inflate(R.layout.folder_settings_list_item, null);
                convertView.setTag(new ViewHolder(
                        (ImageView) convertView.findViewById(R.id.left_icon),
                        (TextView) convertView.findViewById(R.id.text),
                        convertView.findViewById(R.id.edit),
                        convertView.findViewById(R.id.delete)
                ));
            }
            bindView(folder, (ViewHolder) convertView.getTag(), position);
        }
        // The position goes under a keyed tag, so it does not replace the ViewHolder stored in the
        // default tag.
        convertView.setTag(R.id.folder_list, position);
        return convertView;
    }

    /**
     * Every attribute is set on each bind because rows are recycled. For example, a top-level
     * folder resets the icon padding to 0, so a row that last showed an indented subfolder loses
     * that indent.
     */
    protected void bindView(MailBoxFolder mailBoxFolder, ViewHolder holder, int pos) {
        if (mailBoxFolder.isSubFolder()) {
            int paddingSize = (int) context.getResources().getDimension(R.dimen.subfolder_padding);
            holder.icon.setPadding(paddingSize, 0, 0, 0);
        } else {
            holder.icon.setPadding(0, 0, 0, 0);
        }
        holder.icon.setImageResource(getIconRes(mailBoxFolder));
        holder.title.setText(mailBoxFolder.getName(context));
        final View editView = holder.editView;
        editView.setVisibility(isEditable(mailBoxFolder) ? View.VISIBLE : View.GONE);
        editView.setOnClickListener(onIconClick);
        // The folder is stored as the tag so the shared onIconClick listener can tell which
        // folder's edit control was tapped.
        editView.setTag(mailBoxFolder);

        final View deleteView = holder.deleteView;
        deleteView.setVisibility(isEditable(mailBoxFolder) ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(onDeleteClick);
        // The same applies to onDeleteClick, which reads the folder from this tag.
        deleteView.setTag(mailBoxFolder);
    }

    protected int getIconRes(MailBoxFolder folder) {
        // The first test that matches wins, so a restricted folder always gets the lock icon, even
        // if it is also the inbox. A folder that matches no test gets the plain folder icon.
        return folder.isAccessRestricted() ? R.drawable.ic_folder_lock_dark
                : MailBoxFolder.isIncoming(folder) ? R.drawable.ic_folder_inbox_dark
                : MailBoxFolder.isSpam(folder) ? R.drawable.ic_folder_spam_dark
                : MailBoxFolder.isSent(folder) ? R.drawable.ic_folder_sent_dark
                : MailBoxFolder.isDraft(folder) ? R.drawable.ic_folder_drafts_dark
                : MailBoxFolder.isTrash(folder) ? R.drawable.ic_folder_trash_dark
                : MailBoxFolder.isAllMail(folder) ? R.drawable.ic_folder_archive_dark
                : MailBoxFolder.isDiscounts(folder) ? R.drawable.ic_folder_discounts_dark
                : MailBoxFolder.isMailings(folder) ? R.drawable.ic_folder_mailings_dark
                : MailBoxFolder.isSocials(folder) ? R.drawable.ic_folder_users_dark
                : MailBoxFolder.isOutbox(folder) ? R.drawable.ic_folder_outbox_dark
                : R.drawable.ic_folder_dark;
    }

    // Only user folders without children may be edited or deleted
    private boolean isEditable(MailBoxFolder folder) {
        // Each call scans the whole list, so binding every row costs time proportional to the
        // square of the folder count.
        return !folder.isSystem() && !folder.isAccessRestricted() && !hasChildFolder(folder.getId());
    }

    /**
     * Returns true as soon as any folder in the current list names this id as its parent; children
     * missing from the list are not seen.
     */
    private boolean hasChildFolder(long id) {
        for (MailBoxFolder child : folders) {
            if (child.getParentId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caches the four child views found once per inflation, so bindView does not call findViewById
     * on every bind.
     */
    static class ViewHolder {

        private ImageView icon;
        private TextView title;
        private View editView;
        private View deleteView;

        public ViewHolder(ImageView icon, TextView title, View editView, View deleteView) {
            this.icon = icon;
            this.title = title;
            this.editView = editView;
            this.deleteView = deleteView;
        }
    }
}
