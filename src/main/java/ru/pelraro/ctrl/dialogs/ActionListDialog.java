/*
 * Shows a list of actions in an alert dialog and sends the chosen one back as a result.
 * createAdapter reads the "actions" argument and wraps it in an ActionAdapter, and onCreateDialog
 * hands that adapter to the builder. A tap runs onItemClicked, which calls deliverResult and then
 * dismisses the dialog. deliverResult puts the chosen ActionItem into an Intent, lets subclasses
 * add extras through onItemResult, and sends it with RESULT_OK. Cancelling the dialog runs the
 * superclass handler and then cancel().
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.uikit.dialog.DialogBuilderFactory;

public class ActionListDialog extends ResultReceiverDialog {
	
	/**
	 * One entry of the list: toString(Context) supplies the row text and getTag(Context) the tag
	 * set on the row view.
	 */
	public interface ActionItem {
		public int getIconResId();
		public String toString(Context context);
		public int getId();
        public String getTag(Context context);
		
	}

    /**
     * Overrides getView so each row shows the item's Context-dependent text rather than the plain
     * toString() that ArrayAdapter would use.
     */
    private static class ActionAdapter extends ArrayAdapter<ActionItem> {

        private final Context context;

        public ActionAdapter(Context context, int layoutResourceId, ActionItem[] data) {
            super(context, layoutResourceId, data);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only when none is given is select_dialog_item
            // inflated, with a null root so nothing is attached here.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(R.layout.select_dialog_item, null);
            }

            ActionItem actionItem = getItem(position);
            if (actionItem != null) {
                // Text goes into the view with id android.R.id.text1; a layout without that id
                // shows the row with no text set.
                TextView tv = (TextView) row.findViewById(android.R.id.text1);
                if (tv != null) {
                    tv.setText(actionItem.toString(context));
                }
                // A null tag is not written, so the row keeps whatever tag it already had.
                final String tag = actionItem.getTag(context);
                if (tag != null) {
                    row.setTag(tag);
                }
            }
            return row;
        }
    }

    /**
     * Set in onCreateDialog; getAdapter and deliverResult read it, so both depend on
     * onCreateDialog having run first.
     */
    private ArrayAdapter<ActionItem> actionAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getActivity());
        // A title string takes precedence over a resource id. The resource branch reads the id
        // as an int and skips it when it is absent or zero.
        if (getArguments().getString("title_string") != null) {
            builder.setTitle(getArguments().getString("title_string"));
        } else if (getArguments().getInt("title_res_id") != 0) {
            builder.setTitle(getArguments().getInt("title_res_id"));
        }
        // The rows are inflated and their text is resolved with the builder's context.
        actionAdapter = createAdapter(builder.getContext());
        builder.setAdapter(actionAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // item is the clicked position, and deliverResult uses it as the index into
                // actionAdapter.
                onItemClicked(item);
            }
        });
        DialogBuilderFactory.Builder result = builder.build();
        return result.create();
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancel();
	}

    protected Adapter getAdapter() {
        return actionAdapter;
    }

    /**
     * The result goes out before the dismissal; dismissAllowingStateLoss lets the dismissal
     * proceed even after state has been saved.
     */
    private void onItemClicked(int item) {
        deliverResult(item);
        dismissAllowingStateLoss();
    }

    protected void onItemResult(Intent resultIntent, int item) {
    }

    protected void deliverResult(int item) {
		// With no target fragment and no result receiver, or when the fragment is not shown as a
		// dialog, the click sends no result at all.
		if ((getTargetFragment() != null || getResultReceiver() != null) && getShowsDialog()) {
			Intent data = new Intent();

            // The item is cast to Serializable, so an ActionItem class that does not implement
            // Serializable throws ClassCastException here.
            data.putExtra("extra_item_click_action", (Serializable) actionAdapter.getItem(item));
            // The subclass hook runs before sendResult, so any extras it adds go out with the
            // result.
            onItemResult(data, item);
			sendResult(Activity.RESULT_OK, data);
		}
	}

    /**
     * Accepts "actions" either as an ActionItem[] or as an Object[] whose elements are all
     * ActionItem. Any other type throws, and a missing argument fails with a NullPointerException
     * from getClass() on null.
     */
    protected ArrayAdapter<ActionItem> createAdapter(Context context) {
        Serializable serializable = getArguments().getSerializable("actions");
        ActionAdapter actionAdapter;
        if (serializable instanceof ActionListDialog.ActionItem[]) {
            actionAdapter = new ActionAdapter(context, getLayoutResId(), (ActionListDialog.ActionItem[]) serializable);
        } else if (serializable instanceof Object[]) {
            actionAdapter = new ActionAdapter(context, getLayoutResId(), toActionArray((Object[]) serializable));
        } else {
            throw new RuntimeException("actions type are " + serializable.getClass().getSimpleName());
        }
        return actionAdapter;
    }

    /**
     * Copies the elements one by one and throws on the first one that is not an ActionItem. An
     * empty array gives an empty ActionItem[].
     */
    private ActionItem[] toActionArray(Object[] serializable) {
        List<ActionItem> items = new ArrayList<ActionItem>();
        for (Object item : serializable) {
            // A null element is not an instance of ActionItem, so it falls to the else branch,
            // where item.getClass() throws a NullPointerException.
            if (item instanceof ActionItem) {
                items.add((ActionItem) item);
            } else {
                throw new RuntimeException("actions are Object[], size = " + serializable.length + item.getClass().getSimpleName());
            }
        }
        return items.toArray(new ActionItem[items.size()]);
    }

    /**
     * Static, so the same row layout id is passed to every ActionAdapter.
     */
    protected static int getLayoutResId() {
        return R.layout.select_dialog_item;
    }
}
