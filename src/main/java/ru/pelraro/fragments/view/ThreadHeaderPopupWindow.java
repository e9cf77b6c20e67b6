/*
 * Builds a popup of four text rows stacked vertically: move, spam, delete, archive. A click on any
 * row first dismisses the popup, then runs a Runnable that calls one method of the listener given
 * to the constructor.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The menu of a thread's header: move the whole thread to another folder, to spam, to the trash
 * or to the archive. Choosing an item closes the menu and hands the action to the listener.
 */
public class ThreadHeaderPopupWindow extends PopupWindow {

    public ThreadHeaderPopupWindow(Context context, final ThreadActionListener listener) {
        super(context);
        // Rows appear top to bottom in the order of these addItem calls.
        LinearLayout items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        addItem(items, R.string.thread_action_move, new Runnable() {
            @Override
            public void run() {
                listener.showFolderSelection();
            }
        });
        addItem(items, R.string.thread_action_spam, new Runnable() {
            @Override
            public void run() {
                listener.requestMarkSpam();
            }
        });
        addItem(items, R.string.thread_action_delete, new Runnable() {
            @Override
            public void run() {
                listener.requestMoveToTrash();
            }
        });
        addItem(items, R.string.thread_action_archive, new Runnable() {
            @Override
            public void run() {
                listener.requestArchive();
            }
        });
        setContentView(items);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with focusable and outside-touchable lets a tap outside
        // the popup, or the back key, close it.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.white)));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    private void addItem(LinearLayout items, int title, final Runnable action) {
        // Passing items as the parent with attachToRoot false gives the row the parent's layout
        // params without attaching it; addView below attaches it.
        TextView item = (TextView) LayoutInflater.from(items.getContext())
                .inflate(R.layout.thread_header_popup_item, items, false);
        item.setText(title);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the menu is already closed when the listener acts, for
                // instance when it shows the folder selection.
                dismiss();
                action.run();
            }
        });
        items.addView(item);
    }

    /**
     * What the menu's items do to the thread.
     */
    public interface ThreadActionListener {

        void showFolderSelection();

        void requestMarkSpam();

        void requestMoveToTrash();

        void requestArchive();
    }
}
