/*
 * Shows contacts in a RecyclerView, one row per contact with avatar, display name and email, and
 * reports the tapped contact to the host callback. It also acts as the section provider for
 * SectionItemDecoration. From each contact's display name it derives the upper-cased first letter,
 * used both as the section key and as the letter drawable beside rows. The RecyclerView overrides
 * only delegate to public create, bind and recycle methods, which other code can call directly.
 * getEmailText can be overridden to change the second line of each row.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.fragments.mailbox.SectionItemDecoration;
import ru.pelraro.fragments.view.TextDrawable;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.ActivityContract;
import ru.pelraro.uikit.view.RecyclingImageView;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> implements SectionItemDecoration.SectionProvider {
	/**
	 * Starts as an empty list so counts work before setContacts. setContacts then stores the
	 * caller's list itself rather than a copy.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	private final ActivityContract selectionCallback;
	private Drawable divider;
	private final Context context;

	/**
	 * Records the position passed to onBannerShown and ignores banner closing.
	 */
	static class ContactViewHolder extends RecyclerView.ViewHolder implements BannerEventListener{
		private RecyclingImageView avatarView;
		private TextView nameView;
		private TextView emailView;
		// Banner events
		private int position;

		public ContactViewHolder(View itemView) {
			super(itemView);
			avatarView = (RecyclingImageView) itemView.findViewById(R.id.contact_avatar);
			nameView = (TextView) itemView.findViewById(R.id.contact_name);
			emailView = (TextView) itemView.findViewById(R.id.contact_email);
		}

		@Override
		public void onBannerShown(int position) {
			this.position = position;
		}

		@Override
		public void onBannerClosed(int state) {
			// ignore
		}
	}

	public ContactsAdapter(Activity host, ActivityContract callback) {
		selectionCallback = callback;
		// The divider is loaded once from the host activity's resources and returned to the
		// section decoration for every row.
		divider = host.getResources().getDrawable(R.drawable.address_book_divider);
		context = host.getApplicationContext();
	}

	/**
	 * Does not notify the adapter, so the caller has to call a notify method after replacing the
	 * list.
	 */
	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_book_list_item, parent, false);
		ContactViewHolder holder = new ContactViewHolder(view);
		// The avatar view is initialised once, when the holder is created and before any avatar is
		// bound to it.
		holder.avatarView.init();
		return holder;
	}

	/**
	 * Calls super.onViewRecycled directly, because calling the overridden onViewRecycled here
	 * would loop back into this method.
	 */
	public void onViewHolderRecycled(ContactViewHolder holder) {
		super.onViewRecycled(holder);
	}

	public void bindContactViewHolder(ContactViewHolder holder, int position) {
		final Contact contact = contacts.get(position);
		bindAvatar(holder, contact);
		holder.nameView.setText(contact.getDisplayName());
		holder.emailView.setText(getEmailText(contact));
		// A new listener is set on every bind, so a recycled row always reports the contact it
		// currently shows.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectionCallback.onContactSelected(contact);
			}
		});
	}

	protected String getEmailText(Contact contact) {
		return contact.getEmail();
	}

	private void bindAvatar(ContactViewHolder holder, Contact contact) {
		ImageLoader.from(context).forEmail(contact.getEmail()).bindAvatar(holder.avatarView, contact.getDisplayName(), context, null);
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		return createContactViewHolder(parent, viewType);
	}

	@Override
	public void onViewRecycled(ContactViewHolder holder) {
		onViewHolderRecycled(holder);
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, int position) {
		bindContactViewHolder(holder, position);
	}

	@Override
	public int getItemCount() {
		return contacts.size();
	}

	@Override
	public Drawable getDivider() {
		return divider;
	}

	@Override
	public int getSectionType() {
		return 0;
	}

	/**
	 * Builds a fresh drawable on each call from the contrast colour and the letter size and
	 * dimensions in resources.
	 */
	@Override
	public Drawable getLetterDrawable(int position) {
		String letter = getLetter(contacts.get(position));
		int color = context.getResources().getColor(R.color.contrast_primary);
		int textSize = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_text_size);
		int width = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_height);
		return new LetterDrawable(letter, color, textSize, width, height);
	}

	@Override
	public int getSectionLetter(int position) {
		String letter = getLetter(contacts.get(position));
		// The char widens to an int, so a display name "bob" gives "B", which returns 66. An empty
		// display name returns 0.
		return letter.length() > 0 ? letter.charAt(0) : 0;
	}

	private String getLetter(Contact contact) {
		return TextUtils.isEmpty(contact.getDisplayName())
				? ""
				: contact.getDisplayName().substring(0, 1).toUpperCase();
	}


	/**
	 * Draws the section letter right-aligned, with bounds fixed at (0, 0, width, height) on
	 * construction.
	 */
	private static class LetterDrawable extends TextDrawable {
		public LetterDrawable(String character, int color, int textSize, int width, int height
		) {
			super(character, createPaint(color, textSize));
			int right = width;
			int bottom = height;
			setBounds(0, 0, right, bottom);
		}

		private static Paint createPaint(int color, int textSize) {
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setTextSize(textSize);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.RIGHT);
			return paint;
		}
	}
}
