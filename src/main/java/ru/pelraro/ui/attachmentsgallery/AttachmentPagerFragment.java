/*
 * Fragment that holds the attachment pager and fills it with real attachment data. It builds an
 * adapter from the activity's holder list, starts an access event that loads the mail message, and
 * replaces every placeholder holder except the start one with a holder for the loaded attachment.
 * It adds "save all" and "share all" actions, which are removed when there is at most one holder
 * and disabled until every holder is loaded. Message data comes from the intent extras of the
 * hosting AttachmentGalleryActivity.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.AppComponent;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.SaveAllAttachesEvent;
import ru.pelraro.fragments.mailbox.ShareAllAttachesEvent;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;

public class AttachmentPagerFragment extends BaseMailboxFragment
{
	private AttachmentPager pager;
	private AttachPagerAdapter<?> adapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The adapter has to exist before loading starts, because applyMailContent reads and
		// replaces its holders.
		View result = inflater.inflate(R.layout.attach_pager_fragment, container, false);
		initPager(result, savedInstanceState);
		loadMailMessage();
		setHasOptionsMenu(true);
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// With fewer than two holders both bulk actions are removed. Otherwise they are enabled
		// only if both items are present in the menu and every holder is loaded.
		if (hasSingleAttach())
		{
			menu.removeItem(R.id.toolbar_action_save_all_attachments);
			menu.removeItem(R.id.toolbar_action_share_all_attachments);
		} else if (menu.findItem(R.id.toolbar_action_save_all_attachments) != null
				&& menu.findItem(R.id.toolbar_action_share_all_attachments) != null)
		{
			MenuItem saveAllItem = menu.findItem(R.id.toolbar_action_save_all_attachments);
			MenuItem shareAllItem = menu.findItem(R.id.toolbar_action_share_all_attachments);
			boolean isAllLoaded = areAllAttachesLoaded();
			saveAllItem.setEnabled(isAllLoaded);
			shareAllItem.setEnabled(isAllLoaded);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.toolbar_action_save_all_attachments:
				saveAllAttaches();
				consumed = true;
				break;
			case R.id.toolbar_action_share_all_attachments:
				shareAllAttaches();
				consumed = true;
				break;
			default:
				super.onOptionsItemSelected(item);
				consumed = false;
				break;
		}
		return consumed;
	}

	/**
	 * Returns one entry per holder, in pager order, holding whatever each holder's getAttach
	 * returns.
	 */
	private Collection<AttachInformation> getAttachInfoList()
	{
		List<AttachInformation> attachInfoList = new ArrayList<>();
		for (AbstractAttachHolder holder : adapter.getHolders())
		{
			attachInfoList.add(holder.getAttach());
		}
		return attachInfoList;
	}

	/**
	 * True when the per-holder attachment counts add up to the adapter's page count.
	 */
	private boolean areAllAttachesLoaded()
	{
		int realAttachCount = 0;
		for (AbstractAttachHolder holder : adapter.getHolders())
		{
			realAttachCount += holder.getAttachCount();
		}
		return realAttachCount == adapter.getCount();
	}

	private boolean hasSingleAttach()
	{
		return adapter.getHolders().size() < 2;
	}

	private void shareAllAttaches()
	{
		executeAccessEvent(new ShareAllAttachesEvent(this, getAttachInfoList(), getMailId(), getFrom()));
	}

	private void saveAllAttaches()
	{
		// Bulk saves go to the absolute path of the app's download directory.
		String path = AppComponent.from(getContext()).getDownloadDir()
				.getAbsolutePath();
		executeAccessEvent(new SaveAllAttachesEvent(this, getAttachInfoList(), getMailId(), getFrom(), path));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Each holder is cleared of its fragment when this fragment is destroyed.
		for (AbstractAttachHolder holder : adapter.getHolders())
		{
			holder.clearFragment();
		}
	}

	private void initPager(View root, Bundle state)
	{
		pager = (AttachmentPager) root.findViewById(R.id.attachments_viewpager);
		int margin = getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin);
		pager.setPageMargin(margin);
		String id = getMailId();
		String account = getMailAccount();
		String from = getFrom();
		AttachmentGalleryActivity activity = (AttachmentGalleryActivity) getActivity();
		// The activity builds a fresh holder list from the extras, so the adapter does not share
		// the activity's own list.
		adapter = new AttachPagerAdapter<>(getFragmentManager(),
				activity.createHolderList(), account, id, from, this);
		pager.setAdapter(adapter);
		// The start page is selected only on a fresh creation, not when state is being restored.
		if (state == null)
		{
			pager.setCurrentItem(getStartPosition());
		}
	}

	/**
	 * Flattens the message's attachments into one ordered list: regular attachments first, then
	 * attach links, cloud items and cloud-stock items. Holder i is then matched to list entry i.
	 */
	private void applyMailContent(MailMessageContent data)
	{
		Collection<? extends AttachInformation> attachList = data.getAttachList(Attach.Disposition.ATTACHMENT);
		List<AttachInformation> attaches = new ArrayList<>(attachList);
		attaches.addAll(data.getAttachLinksList());
		attaches.addAll(data.getAttachmentsCloud());
		attaches.addAll(data.getAttachmentsCloudStock());

		List<AbstractAttachHolder> attachHolders = new ArrayList<>(adapter.getHolders());

		for (int i = 0; i < adapter.getHolders().size(); i++)
		{
			AbstractAttachHolder oldHolder = attachHolders.get(i);
			// The start position keeps the holder passed in the extras. Every other index gets a
			// new holder built from the loaded data.
			if (i != getStartPosition())
			{
				// When the loaded list is shorter than the pager, this throws with the list sizes,
				// the visible range and the mail id in its message.
				if(i >= attaches.size()) {
					StringBuilder message = new StringBuilder();
					message.append("i = ");
					message.append(i);
					message.append(", ");
					message.append("AttachList size = ");
					message.append(data.getAttachList().size());
					message.append(", ");
					message.append("AttachLinksList size = ");
					message.append(data.getAttachLinksList().size());
					message.append(", ");
					message.append("AttachmentsCloud size = ");
					message.append(data.getAttachmentsCloud().size());
					message.append(", ");
					message.append("AttachmentsCloudStock size = ");
					message.append(data.getAttachmentsCloudStock().size());
					message.append(", ");
					message.append("getFirstVisiblePosition = ");
					message.append(getFirstVisiblePosition());
					message.append(", ");
					message.append("getLastVisiblePosition = ");
					message.append(getLastVisiblePosition());
					message.append(", ");
					message.append("attachHolders size = ");
					message.append(attachHolders.size());
					message.append(", ");
					message.append("attaches size = ");
					message.append(attaches.size());
					message.append(", ");
					message.append("mailId = ");
					message.append(getMailId());

					String trackMessage = message.toString();
					throw new IndexOutOfBoundsException(trackMessage);
				}
				// The old holder's preview info and current flag move to the new holder, so the
				// page keeps its geometry and selection.
				AttachPagerAdapter.AttachHolder newHolder = new AttachPagerAdapter.AttachHolder(attaches.get(i), oldHolder.getPreviewInfo(), oldHolder.isCurrent());
				attachHolders.set(i, newHolder);
			}
		}
		adapter.setHolders(attachHolders);
		// Sets the title from the current page. invalidateOptionsMenu then recomputes the enabled
		// state of the bulk actions now that the data is loaded.
		getActivity().setTitle(attachHolders.get(getCurrentPosition()).getAttachName());
		getActivity().invalidateOptionsMenu();
	}

	private int getCurrentPosition()
	{
		// Falls back to the start position if the pager has not been created yet.
		return pager == null ? getStartPosition() : pager.getCurrentItem();
	}

	private String getFrom()
	{
		Bundle extras = getIntentExtras();
		return extras.getString("from");
	}

	private int getFirstVisiblePosition()
	{
		Bundle extras = getIntentExtras();
		return extras.getInt("first_visible_position");
	}

	private int getLastVisiblePosition()
	{
		Bundle extras = getIntentExtras();
		return extras.getInt("last_visible_position");
	}

	private Bundle getIntentExtras()
	{
		return getActivity().getIntent().getExtras();
	}

	private String getMailId()
	{
		Bundle extras = getIntentExtras();
		return extras.getString("mail_id");
	}

	private String getMailAccount()
	{
		Bundle extras = getIntentExtras();
		return extras.getString("mail_account");
	}

	private int getStartPosition()
	{
		return readStartPosition(getIntentExtras());
	}

	private int readStartPosition(Bundle extras)
	{
		return extras.getInt("start_position", 0);
	}

	private void loadMailMessage()
	{
		executeAccessEvent(new MailMessageAccessEvent(this, getMailId()));
	}

	/**
	 * Access event that loads the message by id with SelectMailContent.ContentType.EMPTY. The
	 * result is delivered to whichever fragment is attached when the command completes.
	 */
	private static class MailMessageAccessEvent extends FragmentAccessEvent<AttachmentPagerFragment>
	{
		private static final long serialVersionUID = 2331803449461886476L;

		private final String mMailId;

		protected MailMessageAccessEvent(AttachmentPagerFragment fragment, String mailId)
		{
			super(fragment);
			mMailId = mailId;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			getDataManagerOrThrow().getMailMessage(
					accessCallBackHolder, mMailId, this, RequestInitiator.STANDARD, SelectMailContent.ContentType.EMPTY);
		}

		@Override
		public void onComplete(@NonNull AttachmentPagerFragment fragment, Command command)
		{
			super.onComplete(fragment, command);
			GetMailMessageCommand getMailMessageCmd = (GetMailMessageCommand) command;
			// The content is applied only when the command succeeded and returned data.
			if (getMailMessageCmd.statusOK() && ((CommandStatus.OK<MailMessageContent>) getMailMessageCmd.getResult()).getData() != null)
			{
				fragment.applyMailContent(((CommandStatus.OK<MailMessageContent>) getMailMessageCmd.getResult()).getData());
			} else
			{
				// On any other outcome, the activity finishes as cancelled with a mail_deleted
				// flag in the result intent.
				Intent intent = new Intent();
				intent.putExtra("mail_deleted", true);
				fragment.getActivity().setResult(Activity.RESULT_CANCELED, intent);
				fragment.getActivity().finish();
			}
		}
	}
}
