package ru.pelraro.ui.attachmentsgallery;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.my.mail.R;

/**
 * Gallery page of an attachment that is not an image: the file card grows from its place in the
 * mail to the centre of the page, where the file's name, size and an open button are shown once it
 * is downloaded.
 */
public class AttachmentDocumentFragment extends BaseAttachFragment {

	private View fileCard;

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		fileCard = view.findViewById(R.id.unknown_file_icon_container);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.attachment_fragment;
	}

	@Override
	int getMenuId() {
		return R.menu.attachment_fragment;
	}

	/**
	 * Where the file card sits on the page, in the coordinates of the animating layout.
	 */
	@Override
	protected Rect computeEndRect() {
		int[] layoutLocation = new int[2];
		getImageLayout().getLocationOnScreen(layoutLocation);
		int[] cardLocation = new int[2];
		fileCard.getLocationOnScreen(cardLocation);
		int left = cardLocation[0] - layoutLocation[0];
		int top = cardLocation[1] - layoutLocation[1];
		return new Rect(left, top, left + fileCard.getWidth(), top + fileCard.getHeight());
	}

	/**
	 * The card's background under the snapshot of the file card.
	 */
	@Override
	protected Drawable initLoader() {
		return new ColorDrawable(Color.WHITE);
	}

	@Override
	protected void onFileContentShown() {
		setViewsVisible(false, getProgressBar(), getProgressMessage(), getErrorContainer(), getRetryButton(),
				getCancelButton());
		setViewsVisible(true, getUnknownFileContainer(), getUnknownFileSize());
		// The open button shows unless no app on the device handles the file's format.
		updateUnsupportedState(true);
	}

	@Override
	protected void showErrorState() {
		setViewsVisible(false, getProgressBar(), getProgressMessage(), getCancelButton(), getOpenButton(),
				getUnsupportedFormatMessage());
		setViewsVisible(true, getUnknownFileContainer(), getErrorContainer(), getRetryButton());
	}

	@Override
	protected void showLoadingState() {
		setViewsVisible(false, getErrorContainer(), getRetryButton(), getOpenButton(), getUnsupportedFormatMessage());
		setViewsVisible(true, getUnknownFileContainer(), getProgressBar(), getProgressMessage(), getCancelButton());
	}

	@Override
	protected int getDefaultBackgroundColor() {
		return Color.BLACK;
	}
}
