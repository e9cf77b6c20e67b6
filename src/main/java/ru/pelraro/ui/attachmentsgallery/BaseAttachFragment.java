/*
 * Animates an attachment card into and out of the full-screen view using a two-layer placeholder.
 * The bottom layer is the loader drawable from the subclass; the top layer is a bitmap snapshot of
 * the attach container with its icons and thumbnail hidden. Opening moves both layers from the
 * card rectangle to the target and fades the snapshot out. Closing moves both layers from their
 * current bounds and fades the snapshot back in, timed to end with the close.
 * getPlaceholderDrawable must run before the animator methods and onRectChanged, because it
 * creates the two layers they use.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AttachViewUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseAttachFragment")
public abstract class BaseAttachFragment extends AttachFragment
{
	private static final Log LOG = Log.getLog(BaseAttachFragment.class);
	private View attachContainer;
	/**
	 * Bottom layer, the loader from initLoader.
	 */
	private Drawable startDrawable;
	/**
	 * Top layer, the card snapshot; its alpha is animated.
	 */
	private Drawable endDrawable;

	@Override
	protected void bindViews(View view)
	{
		super.bindViews(view);
		attachContainer = view.findViewById(R.id.attach_container);
	}

	protected ObjectAnimator createFadeOutAnimator(Drawable fade)
	{
		// Fades from fully opaque (0xFF) to transparent over the fixed 200 ms.
		return createAlphaAnimator(fade, 0xFF, 0x00, getFadeDuration());
	}

	private int getFadeDuration()
	{
		return 200;
	}

	protected ObjectAnimator createFadeInAnimator(Drawable fade)
	{
		// When the scaled close time is shorter than 200 ms, the fade is shortened in proportion
		// and starts from a partly faded alpha, evaluated between 0xFF and 0x00 at that fraction.
		// For example, with a scaled duration of 300, scale is 1, so the fade lasts 200 ms and
		// starts after getCloseDuration() minus 200. It therefore finishes together with the
		// close.
		final float duration = getAnimationDuration() * getAnimationScale();
		float scale = duration > getFadeDuration() ? 1f : duration / getFadeDuration();
		Integer invertScaledAlpha = (Integer) new ArgbEvaluator().evaluate(scale, 0xFF, 0x00);
		long fadeInDuration = (long) (getFadeDuration() * scale);
		ObjectAnimator translation = createAlphaAnimator(fade, invertScaledAlpha, 0xFF, fadeInDuration);
		if (scale == 1)
		{
			// The snapshot is hidden during the start delay, so it does not show at full opacity
			// before its fade-in begins.
			fade.setAlpha(0);
			translation.setStartDelay(getCloseDuration() - fadeInDuration);
		}
		return translation;
	}

	protected ObjectAnimator createAlphaAnimator(Drawable fade, int from, int to, long duration)
	{
		// Drives the drawable's int "alpha" property through setAlpha.
		ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(fade, "alpha", from, to);
		alphaAnimator.setDuration(duration);
		return alphaAnimator;
	}

	/**
	 * Renders the view into a bitmap with its icons and thumbnail hidden.
	 */
	private Drawable createCardSnapshot(View view)
	{
		Bitmap viewCopy = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(viewCopy);
		View attachExtensionView = view.findViewById(R.id.preview_default_extension);
		attachExtensionView.setVisibility(View.INVISIBLE);
		view.findViewById(R.id.attachment_icon).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.attachment_attachlink_icon).setVisibility(View.INVISIBLE);
		ImageView thumbnail = (ImageView) view.findViewById(R.id.attachment_thumbnail);
		Drawable thumbDrawable = thumbnail.getDrawable();
		thumbnail.setImageDrawable(null);
		view.findViewById(R.id.attachment_thumbnail).setBackgroundResource(0);
		view.draw(canvas);
		// Only the thumbnail image is restored after drawing. The icons stay invisible and the
		// thumbnail background stays cleared.
		thumbnail.setImageDrawable(thumbDrawable);
		return new BitmapDrawable(getResources(), viewCopy);
	}

	@Override
	protected Drawable getPlaceholderDrawable()
	{
		List<Drawable> layers = createPlaceholderLayers();
		Drawable[] drawables = new Drawable[layers.size()];
		return new LayerDrawable(layers.toArray(drawables));
	}

	protected List<Drawable> createPlaceholderLayers()
	{
		final List<Drawable> layers = new ArrayList<>();
		startDrawable = initLoader();
		// The snapshot needs a laid-out container, because a zero width or height cannot make a
		// bitmap. isImageContent checks exactly that size.
		endDrawable = createCardSnapshot(attachContainer);
		layers.add(startDrawable);
		layers.add(endDrawable);
		return layers;
	}

	@Override
	protected List<Animator> createOpenAnimators(Rect from, Rect to)
	{
		final List<Animator> animators = new ArrayList<>(super.createOpenAnimators(from, to));
		// The loader starts exactly at the card rectangle before it grows.
		startDrawable.setBounds(from);
		animators.add(createBoundsAnimator(startDrawable, from, to, getAnimationDuration()));
		animators.add(createBoundsAnimator(endDrawable, from, to, getAnimationDuration()));
		animators.add(createFadeOutAnimator(endDrawable));
		return animators;
	}

	@Override
	protected List<Animator> createCloseAnimators(Rect from, Rect to)
	{
		final List<Animator> animators = new ArrayList<>(super.createCloseAnimators(from, to));
		// The current bounds are copied, so the animators start from where the open animation or
		// onRectChanged last left each layer.
		Rect animationStartPosition = new Rect(startDrawable.getBounds());
		animators.add(createBoundsAnimator(startDrawable, animationStartPosition, to, getCloseDuration()));
		Rect endDrawableBounds = new Rect(endDrawable.getBounds());
		animators.add(createBoundsAnimator(endDrawable, endDrawableBounds, to, getCloseDuration()));
		animators.add(createFadeInAnimator(endDrawable));
		return animators;
	}

	@Override
	protected void onRectChanged(Rect rect)
	{
		// Both layers are kept at the same rectangle, so the snapshot stays over the loader.
		startDrawable.setBounds(rect);
		endDrawable.setBounds(rect);
	}

	protected View prepareOpen()
	{
		return attachContainer;
	}

	@Override
	public boolean shouldAnimateOpen()
	{
		// Also requires the attachment's card view to be visible; otherwise there is no card to
		// animate from.
		return super.shouldAnimateOpen() && AttachViewUtils.isAttachViewVisible(prepareOpen(), getAttach());
	}

	@Override
	protected boolean isImageContent()
	{
		// Image content is assumed only once the container has been measured to a nonzero size.
		return attachContainer != null && attachContainer.getHeight() != 0 && attachContainer.getWidth() != 0;
	}

	protected abstract Drawable initLoader();

}
