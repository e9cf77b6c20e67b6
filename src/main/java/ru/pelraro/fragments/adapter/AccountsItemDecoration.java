package ru.pelraro.fragments.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

/**
 * Spaces the avatars of the account carousel: a gap before every avatar but the first.
 */
public class AccountsItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position > 0 ? view.getResources().getDimensionPixelSize(R.dimen.accounts_carousel_spacing) : 0;
    }
}
