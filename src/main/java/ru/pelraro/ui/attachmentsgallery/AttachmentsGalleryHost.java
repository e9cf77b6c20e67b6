package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery page of an image attachment. The open animation grows the thumbnail from its place in the
 * mail to the image fitted into the page; once downloaded, the file itself is shown there. The
 * attachment actions dialog targets this page.
 */
public class AttachmentsGalleryHost extends AttachFragment {

	private View attachContainer;
	private ImageView imageView;
	private Drawable placeholder;
	private File imageFile;

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		attachContainer = view.findViewById(R.id.attach_container);
		imageView = (ImageView) view.findViewById(R.id.attach_image_view);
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
	 * The thumbnail fitted into the page with its aspect ratio kept, centred.
	 */
	@Override
	protected Rect computeEndRect() {
		int width = getImageLayout().getWidth();
		int height = getImageLayout().getHeight();
		AttachmentGalleryActivity.PreviewInfo info = getPreviewInfo();
		if (info == null || info.width <= 0 || info.height <= 0) {
			return new Rect(0, 0, width, height);
		}
		float scale = Math.min((float) width / info.width, (float) height / info.height);
		int fittedWidth = Math.round(info.width * scale);
		int fittedHeight = Math.round(info.height * scale);
		int left = (width - fittedWidth) / 2;
		int top = (height - fittedHeight) / 2;
		return new Rect(left, top, left + fittedWidth, top + fittedHeight);
	}

	/**
	 * A copy of the thumbnail shown in the mail, or nothing when the thumbnail has no image yet.
	 */
	@Override
	protected Drawable getPlaceholderDrawable() {
		Drawable thumbnail = ((ImageView) attachContainer.findViewById(R.id.attachment_thumbnail)).getDrawable();
		if (thumbnail != null && thumbnail.getConstantState() != null) {
			placeholder = thumbnail.getConstantState().newDrawable(getResources()).mutate();
		} else {
			placeholder = new ColorDrawable(Color.TRANSPARENT);
		}
		return placeholder;
	}

	@Override
	protected void onRectChanged(Rect rect) {
		if (placeholder != null) {
			placeholder.setBounds(rect);
		}
	}

	@Override
	protected List<Animator> createOpenAnimators(Rect from, Rect to) {
		List<Animator> animators = new ArrayList<>(super.createOpenAnimators(from, to));
		animators.add(createBoundsAnimator(placeholder, from, to, getAnimationDuration()));
		return animators;
	}

	/**
	 * On close the image gives way to the thumbnail, which shrinks back to its place in the mail.
	 */
	@Override
	protected List<Animator> createCloseAnimators(Rect from, Rect to) {
		List<Animator> animators = new ArrayList<>(super.createCloseAnimators(from, to));
		setVisibilityForAll(false, imageView);
		setVisibilityForAll(true, getAnimatingView());
		animators.add(createBoundsAnimator(placeholder, new Rect(placeholder.getBounds()), from, getCloseDuration()));
		return animators;
	}

	@Override
	protected void restoreViews(Bundle bundle) {
		// The saved file is read back here, before the parent decides from hasFile() what to show.
		if (bundle != null) {
			imageFile = (File) bundle.getSerializable("new_success_download_for_file_custom");
		}
		super.restoreViews(bundle);
	}

	@Override
	protected void onFileReady(File file) {
		imageFile = file;
		super.onFileReady(file);
	}

	@Override
	protected void onFileContentShown() {
		if (hasFile() && imageFile != null) {
			imageView.setImageBitmap(decodeForScreen(imageFile));
		}
		setViewsVisible(false, getUnknownFileContainer(), getProgressBar(), getProgressMessage(), getErrorContainer(),
				getRetryButton(), getCancelButton(), getAnimatingView());
		setViewsVisible(true, imageView);
	}

	@Override
	protected void showErrorState() {
		setViewsVisible(false, imageView, getProgressBar(), getProgressMessage(), getCancelButton(), getOpenButton(),
				getUnsupportedFormatMessage());
		setViewsVisible(true, getUnknownFileContainer(), getErrorContainer(), getRetryButton());
	}

	@Override
	protected void showLoadingState() {
		setViewsVisible(false, imageView, getErrorContainer(), getRetryButton(), getOpenButton(),
				getUnsupportedFormatMessage());
		setViewsVisible(true, getUnknownFileContainer(), getProgressBar(), getProgressMessage(), getCancelButton());
	}

	@Override
	protected boolean isImageContent() {
		return true;
	}

	@Override
	protected int getDefaultBackgroundColor() {
		return Color.BLACK;
	}

	/**
	 * Decodes the image at a power-of-two reduction that still covers the screen, so large photos
	 * are not decoded at full size.
	 */
	private Bitmap decodeForScreen(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
				&& options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
