/*
 * Base ListView adapter for folder rows. Subclasses supply the view holder and the icon, and this
 * class binds the name, an indented icon and a tag naming the folder kind. At construction it
 * observes account, folder and mail message content through CommonDataManager and passes each
 * change or invalidation to the ChangeListener; the rows themselves change only through
 * setEntries. unregisterObserver stops the observation.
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
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailFoldersAdapter")
public abstract class MailFoldersAdapter<T extends MailBoxFolderEntry, H extends MailFoldersAdapter.FolderViewHolder> extends BaseAdapter {
	private static final Log log = Log.getLog(MailFoldersAdapter.class);

	private final Context context;

	private final LayoutInflater inflater;

	private final CommonDataManager dataManager;

	/**
	 * Invalidation goes through onChanged, so both events reach the ChangeListener.
	 */
	private final ResourceObserver resourceObserver = new ResourceObserver(
			"vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
			"vnd.android.cursor.item/vnd.com.my.mailbox.content.folder",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {
		@Override
		public void onChanged() {
			super.onChanged();
			MailFoldersAdapter.this.onDataChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			onChanged();
		}

	};

	private List<T> entries;

	private final ChangeListener listener;

	private int layoutResId;

	/**
	 * The observer is registered right away, and the adapter starts with an empty list.
	 */
	public MailFoldersAdapter(Context context, ChangeListener changeListener, int layoutResId) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		dataManager = CommonDataManager.from(context);
		dataManager.registerObserver(resourceObserver);

		entries = new ArrayList<T>();
		this.listener = changeListener;
		this.layoutResId = layoutResId;
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	/**
	 * A holder is created once per row view and reused through the view's tag. The row's position
	 * is stored under a separate tag key.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final T entry = getEntry(position);

		if (entry != null) {
			if (convertView == null) {
				// Inflates without a parent, so layout params from the XML root are not applied.
				convertView = inflater.inflate(layoutResId, null);
			}

			H holder;
			if (convertView.getTag() == null) {
				holder = createHolder(convertView);
				holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
				holder.label = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (H) convertView.getTag();
			}

			bindEntry(entry, convertView, position, holder);
		}

		convertView.setTag(R.id.folder_list, position);

		return convertView;
	}

	/**
	 * Subclasses can override this hook to bind more than the folder fields.
	 */
	protected void bindEntry(T entry, View parentView, int position, H holder) {
		bindFolder(entry, parentView, position, holder);
	}

	protected void bindFolder(T entry, View parentView, int position, H holder) {
		holder.entry = entry;

		setFolderTag(entry, parentView);

		log.v("Folder set. Name:" + holder.entry.getName() + ", isSubfolder: " + holder.entry.hasParent());

		// get default padding from dialog
		final int padding = parentView.getResources().getDimensionPixelSize(R.dimen.dialog_padding);

		// Subfolders are indented by the dialog padding plus the subfolder padding; top-level
		// folders get only the dialog padding.
		if (holder.entry.hasParent()) {
			holder.icon.setPadding(padding + (int) context.getResources().getDimension(R.dimen.subfolder_padding), 0, 0, 0);
		} else {
			holder.icon.setPadding(padding, 0, 0, 0);
		}
		// The subclass's return value is used as an image resource id.
		holder.icon.setImageResource(getItemLayout(entry));

		holder.label.setText(holder.entry.getName(getContext()));
	}

	public Context getContext() {
		return context;
	}

	public CommonDataManager getDataManager() {
		return dataManager;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	public void unregisterObserver() {
		dataManager.unregisterObserver(resourceObserver);
	}

	public void onDataChanged() {
		listener.onChanged();
	}

	/**
	 * The list is kept as given, not copied, and the view is then told to refresh.
	 */
	public void setEntries(List<T> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	public T getEntry(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 for a position past the end instead of throwing.
		return position < entries.size() ? getEntry(position).getId() : -1;
	}

	protected class FolderViewHolder {
		T entry;
		ImageView icon;
		TextView label;
	}

	protected abstract int getItemLayout(T entry);

	protected abstract H createHolder(View convertView);

	/**
	 * The first matching check sets the tag; any other folder gets the usual-folder tag.
	 */
	protected void setFolderTag(T folder, View rowView) {
		if (MailBoxFolder.isIncoming(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
		} else if (MailBoxFolder.isDraft(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
		} else if (MailBoxFolder.isSent(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
		} else if (MailBoxFolder.isSpam(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
		} else if (MailBoxFolder.isTrash(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
		} else if (MailBoxFolder.isAllMail(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_all_mail_folder));
		} else if (MailBoxFolder.isVirtualFlagged(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_flagged_folder));
		} else if (MailBoxFolder.isVirtualUnread(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_unread_folder));
		} else if (MailBoxFolder.isVirtualWithAttachments(folder)) {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_with_attachments_folder));
		} else {
			rowView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_usual_folder));
		}
	}

	public interface ChangeListener {
		void onChanged();
	}
}
