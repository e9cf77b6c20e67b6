/*
 * Lays out a horizontal carousel of account avatars. While it scrolls, it shrinks and fades the
 * partly visible items at the edges and returns fully visible ones to full size. Scrolling drives
 * each item's scale through interpolate, and both scroll-idle and layout-complete reset the fully
 * visible items. An ItemHolder is cached in each item view's tag, so the two child views are
 * looked up only once.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CarouselLayoutManager")
public class CarouselLayoutManager extends LinearLayoutManager {
	private static final Log LOG = Log.getLog(CarouselLayoutManager.class);
	private final Context context;
	private final float itemSpan;
	private final float maxScale = 1f;
	private final float minScale = 0.8f;
	/**
	 * Item count below which scrolling applies no scale transforms.
	 */
	private final int overscrollLimit;

	public CarouselLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		overscrollLimit = context.getResources().getInteger(R.integer.account_avatar_overscroll_limit);
		this.context = context;
		// Four average item widths, with each size halved by integer division first: min 48 px and
		// max 64 px give 4 * (24 + 32) = 224.
		itemSpan = 4 * (context.getResources().getDimensionPixelSize(R.dimen.account_item_min_size) / 2
				+ context.getResources().getDimensionPixelSize(R.dimen.account_item_max_size) / 2);
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		if (state == RecyclerView.SCROLL_STATE_IDLE) {
			applyCenterTransforms();
		}
	}

	@Override
	public void onLayoutCompleted(RecyclerView.State state) {
		super.onLayoutCompleted(state);
		applyCenterTransforms();
	}

	/**
	 * Only completely visible items are reset; partly visible ones keep the scale set during
	 * scrolling.
	 */
	private void applyCenterTransforms() {
		for (int i = findFirstVisibleItemPosition(); i <= findLastVisibleItemPosition(); i++) {
			ItemHolder holder = getItemHolder(i);
			if (i >= findFirstCompletelyVisibleItemPosition() && i <= findLastCompletelyVisibleItemPosition()
					&& holder != null) {
				transformItem(holder);
			}
		}
	}

	private void transformItem(ItemHolder holder) {
		applyScale(maxScale, maxScale, holder.avatarLayout, holder.cornerView);
		holder.cornerView.setTranslationY(0f);
	}

	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
		int orientation = getOrientation();
		// With fewer items than overscrollLimit the list still scrolls, but no item is rescaled.
		if (orientation == HORIZONTAL && isScrollDisabled()) {
			return super.scrollHorizontallyBy(dx, recycler, state);
		} else if (orientation == HORIZONTAL) {
			int diff = super.scrollHorizontallyBy(dx, recycler, state);
			final float trgMax = maxScale * itemSpan;
			final float srcMax = maxScale - minScale;
			for (int i = findFirstVisibleItemPosition(); i <= findLastVisibleItemPosition(); i++) {
				ItemHolder holder = getItemHolder(i);
				if (holder != null) {
					float trgMin = 0;
					float srcMin = maxScale;
					// center turns the current scale into pixels on a 0..itemSpan axis, and the
					// two diffs shift it by dx and turn it back into a scale. With itemSpan 224,
					// scale 0.8 gives center 56; with dx 10, leftDiff is 1 - 0.8 * 46 / 224 ≈
					// 0.836 and rightDiff ≈ 0.764.
					float center = interpolate(srcMin, srcMax, trgMin, trgMax, holder.avatarLayout.getScaleX());
					float leftDiff = interpolate(trgMin, trgMax, srcMin, srcMax, center - dx);
					float rightDiff = interpolate(trgMin, trgMax, srcMin, srcMax, center + dx);
					if (i >= findFirstCompletelyVisibleItemPosition() && i <= findLastCompletelyVisibleItemPosition()) {
						transformItem(holder);
					} else {
						transformEdgeItem(dx, i, leftDiff, rightDiff);
					}
				} else {
					// Stops at the first visible position with no view; later items keep their
					// previous transforms.
					break;
				}
			}
			return diff;
		} else {
			return 0;
		}
	}

	private void transformEdgeItem(int dx, int i, float leftDiff, float rightDiff) {
		if (i < findFirstCompletelyVisibleItemPosition()) {
			transformLeadingItem(dx, i, rightDiff);
		} else if (i > findLastCompletelyVisibleItemPosition()) {
			transformTrailingItem(dx, i, leftDiff);
		}
	}

	private void transformTrailingItem(int dx, int i, float diff) {
		// Clamped to [minScale, 1]: a diff of 0.7 becomes 0.8, and 1.2 becomes 1.
		float scale = Math.max(Math.min(diff, 1f), minScale);
		ItemHolder holder = getItemHolder(i);
		// Positive when dx is positive and the new scale is below the current one, or dx is
		// negative and it is above; the sign decides whether the corner view moves up or down.
		float scaleDirection = (dx > 0 ? 1 : -1) * (holder.cornerView.getScaleY() - Math.min(diff, 1f));
		int height = holder.cornerView.getHeight();
		applyScale(scale, scale, holder.avatarLayout, holder.cornerView);
		// Offsets by half the height lost to scaling, so height 100 at scale 0.9 moves 5 px;
		// leading items use the opposite sign.
		holder.cornerView.setTranslationY(((height - height * scale) / 2) * (scaleDirection > 0 ? -1 : 1));
	}

	@Nullable
	private ItemHolder getItemHolder(int i) {
		View view = findViewByPosition(i);
		if (view == null) {
			view = getChildAt(i);
		}
		final ItemHolder rv;
		if (view == null) {
			rv = null;
		} else {
			// The tag caches the holder, so item views must not carry any other tag.
			Object tag = view.getTag();
			if (tag == null) {
				rv = new ItemHolder(view);
				view.setTag(rv);
			} else {
				rv = (ItemHolder) tag;
			}
		}
		return rv;
	}

	public boolean isScrollDisabled() {
		return !hasEnoughItems();
	}

	private void transformLeadingItem(int dx, int i, float diff) {
		float scale = Math.max(Math.min(diff, 1f), minScale);
		ItemHolder holder = getItemHolder(i);
		int height = holder.cornerView.getHeight();
		float scaleDirection = (dx > 0 ? 1 : -1) * (holder.cornerView.getScaleY() - Math.min(diff, 1f));
		applyScale(scale, scale, holder.avatarLayout, holder.cornerView);
		holder.cornerView.setTranslationY(((height - height * scale) / 2) * (scaleDirection > 0 ? 1 : -1));
	}

	private void applyScale(float scaleX, float scaleY, View... views) {
		for (View view : views) {
			view.setScaleX(scaleX);
			view.setScaleY(scaleY);
			// Alpha reaches zero at minScale: scale 1 gives 1, 0.9 gives 0.9 * 0.5 = 0.45, and 0.8
			// gives 0.
			view.setAlpha(scaleY * ((scaleY - minScale) / (1 - minScale)));
		}
	}

	private float interpolate(float srcMin, float srcMax, float trgMin, float trgMax, float val) {
		// Straight-line map of val from the range [srcMin, srcMax] onto [trgMin, trgMax].
		return (trgMax - trgMin) * (val - srcMin) / (srcMax - srcMin) + trgMin;
	}

	private boolean hasEnoughItems() {
		return getItemCount() >= overscrollLimit;
	}

	private static class ItemHolder {
		private final View avatarLayout;
		private final View cornerView;

		private ItemHolder(View itemView) {
			avatarLayout = itemView.findViewById(R.id.account_ava_layout);
			cornerView = itemView.findViewById(R.id.selected_account_corner);
		}
	}
}
