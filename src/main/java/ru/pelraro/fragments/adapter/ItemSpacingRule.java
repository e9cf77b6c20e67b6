/*
 * Places banners at fixed intervals. For each adapter item i it returns position (spacing + 1) * i
 * + topOffset, so topOffset 2 and spacing 3 over three items give 2, 6 and 10. It accepts only
 * banner 0, never reports more, and uses bottomOffset as its limit. Equality and hash use
 * topOffset and spacing only.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps positions according to a spacing rule.
 */
public abstract class ItemSpacingRule implements PositionSelector{
	private int spacing;
	private int topOffset;
	private int bottomOffset;

	public ItemSpacingRule(int topOffset, int spacing) {
		this(topOffset, spacing, 0);
	}

	public ItemSpacingRule(int topOffset, int spacing, int bottomOffset) {
		this.topOffset = topOffset;
		this.spacing = spacing;
		this.bottomOffset = bottomOffset;
	}

	@Override
	public int getLimit() {
		return bottomOffset;
	}

	@Override
	public List<Integer> getPositions(RecyclerView.Adapter<? extends DataItem> adapter) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// The + 1 leaves exactly spacing slots between consecutive positions; 2 and 6 leave
			// slots 3, 4 and 5.
			int position = (spacing + 1) * i + topOffset;
			result.add(position);
		}
		return result;
	}

	@Override
	public boolean accepts(int banner, int itemCount) {
		return banner == 0;
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ItemSpacingRule)) return false;
		ItemSpacingRule that = (ItemSpacingRule) o;
		return topOffset == that.topOffset && spacing == that.spacing;
	}

	@Override
	public int hashCode() {
		int result = 0;
		result = 31 * result + topOffset;
		result = 31 * result + spacing;
		return result;
	}

}
