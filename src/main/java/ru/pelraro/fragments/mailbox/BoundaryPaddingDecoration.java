package ru.pelraro.fragments.mailbox;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps a space above the first row and below the last row of a list.
 */
public class BoundaryPaddingDecoration extends RecyclerView.ItemDecoration {

    private final int padding;

    public BoundaryPaddingDecoration(int padding) {
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.top = padding;
        }
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.bottom = padding;
        }
    }
}
