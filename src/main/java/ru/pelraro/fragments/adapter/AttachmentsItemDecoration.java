package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

/**
 * Keeps a gap between the cards of the horizontal attachment strip, and the same gap before the
 * first and after the last card.
 */
public class AttachmentsItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public AttachmentsItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.attachments_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position == 0 ? spacing : spacing / 2;
        outRect.right = position == state.getItemCount() - 1 ? spacing : spacing / 2;
    }
}
