/*
 * Shows a single header row for a mail thread, with its subject and the unread, flag and overflow
 * icons. Changing the thread or the enabled flag triggers a full rebind. The rebind copies the
 * flagged and unread state into the checkable icons and enables or disables all three icons. Click
 * listeners are read when a holder is created, so their setters need to run before the
 * RecyclerView asks for the holder.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.uikit.view.CheckableImageView;

public class ThreadHeaderAdapter extends RecyclerView.Adapter<ThreadHeaderAdapter.HeaderViewHolder>{
	private Context context;
	private final LayoutInflater inflater;
	private MailThreadRepresentation thread;
	private View.OnClickListener unreadClickListener;
	private View.OnClickListener flagClickListener;
	private boolean enabled = true;
	private View.OnClickListener overflowClickListener;

	public ThreadHeaderAdapter(Context context, MailThreadRepresentation thread) {
		this.context = context;
		this.thread = thread;
		inflater = LayoutInflater.from(context);
	}

	public void setThread(MailThreadRepresentation thread) {
		this.thread = thread;
		notifyDataSetChanged();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		notifyDataSetChanged();
	}

	/**
	 * Non-static so its constructor can read the adapter's context and the click listeners current
	 * at that moment. A holder keeps those listeners even if the setters are called later.
	 */
	public class HeaderViewHolder extends RecyclerView.ViewHolder implements BannerEventListener{
		private final CheckableImageView unreadIcon;
		private final CheckableImageView flagIcon;
		private final CheckableImageView overflowIcon;
		private final TextView subjectView;
		// Banner events
		private int position;
		private int state;

		public HeaderViewHolder(ViewGroup headerView) {
			super(headerView);
			unreadIcon = (CheckableImageView) headerView.findViewById(R.id.thread_header_unread);
			unreadIcon.setImageDrawable(MailViewFragment.createReadCheckDrawable(context.getResources()));
			unreadIcon.setOnClickListener(unreadClickListener);
			flagIcon = (CheckableImageView) headerView.findViewById(R.id.thread_header_flag);
			flagIcon.setOnClickListener(flagClickListener);
			flagIcon.setImageDrawable(MailViewFragment.createFlagIcon(context.getResources()));
			overflowIcon = (CheckableImageView) headerView.findViewById(R.id.thread_header_overflow);
			overflowIcon.setOnClickListener(overflowClickListener);
			subjectView = (TextView) headerView.findViewById(R.id.thread_header_subject);
		}

		@Override
		public void onBannerShown(int position) {
			this.position = position;
		}

		@Override
		public void onBannerClosed(int state) {
			this.state = state;
		}
	}

	/**
	 * Takes effect only for holders created after this call, as do the flag and overflow setters.
	 */
	public void setUnreadClickListener(View.OnClickListener unreadClickListener) {
		this.unreadClickListener = unreadClickListener;
	}

	public void setFlagClickListener(View.OnClickListener flagClickListener) {
		this.flagClickListener = flagClickListener;
	}

	public void setOverflowClickListener(View.OnClickListener overflowClickListener) {
		this.overflowClickListener = overflowClickListener;
	}

	public HeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
		return new HeaderViewHolder((ViewGroup) inflater.inflate(R.layout.thread_mail_list_header, parent, false));
	}

	public MailThreadRepresentation getThread() {
		return thread;
	}

	/**
	 * The position is not used, since the adapter has only one row.
	 */
	public void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
		holder.flagIcon.setChecked(thread.isFlagged());
		holder.unreadIcon.setChecked(thread.isUnread());
		// An empty or null subject shows the placeholder string instead of a blank line.
		String subject = TextUtils.isEmpty(thread.getSubject()) ?
				context.getString(R.string.mailbox_mailmessage_empty_subject) :
				thread.getSubject();
		holder.subjectView.setText(subject);
		// A disabled view ignores clicks, so passing false blocks all three actions while the
		// header still shows the thread's state.
		holder.flagIcon.setEnabled(enabled);
		holder.unreadIcon.setEnabled(enabled);
		holder.overflowIcon.setEnabled(enabled);
	}

	@Override
	public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHeaderViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(HeaderViewHolder holder, int position) {
		bindHeaderViewHolder(holder, position);
	}

	@Override
	public int getItemCount() {
		// The adapter always holds exactly one header row, whatever the thread.
		return 1;
	}
}
