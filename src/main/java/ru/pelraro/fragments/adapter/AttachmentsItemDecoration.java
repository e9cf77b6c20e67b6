package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

/**
 * Spaces the items of the attachments strip apart: a gap before every item but the first.
 */
public class AttachmentsItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;

    public AttachmentsItemDecoration(Context context) {
        mSpacing = context.getResources().getDimensionPixelSize(R.dimen.attachments_item_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(parent.getChildAdapterPosition(view) > 0 ? mSpacing : 0, 0, 0, 0);
    }
}
