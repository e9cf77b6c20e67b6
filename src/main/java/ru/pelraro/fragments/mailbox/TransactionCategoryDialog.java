/*
 * A dialog that lists the transaction categories from the app Configuration and returns the one
 * tapped. newInstance stores the current category in the arguments. onCreateDialog fetches the
 * configuration through the Locator and builds an adapter that draws each category in its colour,
 * highlighting the current one. A click listener sends the chosen category back with RESULT_OK
 * under "selected_category" through sendResult. The adapter and the listener each call
 * getTransactionCategoriesForSearch() separately, so a tapped index maps to the shown category
 * only if both calls return the same order.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.my.mail.R;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.utils.Locator;

public class TransactionCategoryDialog extends ResultReceiverDialog {

    /**
     * Set in onCreateDialog before createAdapter runs, because the adapter reads this field.
     */
    private Configuration configuration;

    /**
     * The current category travels as a Serializable argument, so it survives re-creation of the
     * dialog; null highlights no row.
     */
    public static TransactionCategoryDialog newInstance(MailItemTransactionCategory category) {
        Bundle args = new Bundle();
        args.putSerializable("transaction_category", category);
        TransactionCategoryDialog dialog = new TransactionCategoryDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        configuration = Locator.from(getContext()).locate(ConfigurationProvider2.class).getConfiguration();

        DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getContext());

        MailItemTransactionCategory selectedCategory
                = (MailItemTransactionCategory) getArguments().getSerializable("transaction_category");

        ListAdapter adapter = createAdapter(selectedCategory);

        builder.setAdapter(adapter, new CategorySelectListener(configuration));

        builder.setTitle(R.string.advanced_search_transaction_category);

        return builder.create().getDialog();
    }

    private ListAdapter createAdapter(MailItemTransactionCategory selectedCategory) {
        return new TransactionCategoryAdapter(getContext(), configuration, selectedCategory);
    }

    private class CategorySelectListener implements DialogInterface.OnClickListener {

        /**
         * Taken once when the listener is built; the click index is used directly as an index into
         * this array.
         */
        MailItemTransactionCategory[] categories;

        CategorySelectListener(Configuration configuration) {
            categories = configuration.getTransactionCategoriesForSearch();
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            Intent intent = new Intent();
            intent.putExtra("selected_category", categories[i]);
            sendResult(Activity.RESULT_OK, intent);
        }
    }

    private static class TransactionCategoryAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private MailItemTransactionCategory selected;

        private MailItemTransactionCategory[] categories;

        public TransactionCategoryAdapter(Context context, Configuration configuration, MailItemTransactionCategory selected) {
            categories = configuration.getTransactionCategoriesForSearch();
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.selected = selected;
        }

        @Override
        public int getCount() {
            return categories.length;
        }

        @Override
        public Object getItem(int i) {
            return categories[i];
        }

        @Override
        public long getItemId(int i) {
            // Ids come from each category's hashCode; hasStableIds() is not overridden, so
            // BaseAdapter reports them as not stable.
            return categories[i].hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Only a new row is inflated and given a ViewHolder; a recycled row reuses its holder,
            // so the binders must set every property they change.
            if (view == null) {
                view = inflater.inflate(R.layout.category_list_item, null);

                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.category_icon);
                holder.name = (HighlightedTextView) view.findViewById(R.id.category_name);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            bindName(i, holder.name);
            bindIcon(i, holder.icon);

            return view;
        }

        private void bindName(int i, HighlightedTextView view) {

            MailItemTransactionCategory category = categories[i];

            // Selection is compared by reference, so only the same instance as the argument is
            // highlighted.
            view.setTextColor(createTextColors(category.getColorResId(), selected == category));
            view.setText(category.getNameResourceId());
            view.setHighlighted(selected == category);
        }

        private void bindIcon(int i, ImageView view) {

            MailItemTransactionCategory category = categories[i];

            view.setImageDrawable(createStateDrawable(category.getDrawableResId(), category.getColorResId(), selected == category));
        }

        /**
         * Makes two copies of the icon: one tinted in the category colour at full alpha for the
         * pressed state, and one tinted black at alpha 89 of 255 (about 35% opaque). A
         * StateListDrawable uses the first matching entry, so pressed is added first and the empty
         * state set catches everything else. A selected row uses the coloured copy for both
         * entries, so it stays coloured when not pressed.
         */
        private Drawable createStateDrawable(int icon, int colorId, boolean selected) {
            StateListDrawable drawable = new StateListDrawable();

            Drawable pressedDrawable = VectorDrawableCompat.create(context.getResources(), icon, null);
            DrawableCompat.setTint(pressedDrawable, context.getResources().getColor(colorId));
            pressedDrawable.setAlpha(255);
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

            Drawable defaultDrawable = VectorDrawableCompat.create(context.getResources(), icon, null);
            DrawableCompat.setTint(defaultDrawable, context.getResources().getColor(R.color.black));
            defaultDrawable.setAlpha(89);

            if (selected) {
                drawable.addState(new int[]{}, pressedDrawable);
            } else {
                drawable.addState(new int[]{}, defaultDrawable);
            }

            return drawable;
        }

        /**
         * An unselected row gets the category colour when pressed or selected and black otherwise,
         * and a selected row gets the category colour in every state. withAlpha(204) then replaces
         * each colour's alpha with 204 of 255 (80% opaque); for example, black becomes 0xCC000000.
         */
        private ColorStateList createTextColors(int colorId, boolean selected) {


            // Order matters because the first matching state set wins, so the empty set, which
            // matches any state, must come last.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_selected},
                    new int[]{}
            };

            int colorActive = context.getResources().getColor(colorId);
            int[] colors = new int[]{colorActive, colorActive, context.getResources().getColor(R.color.black)};

            if (selected) {
                states = new int[][]{
                        new int[]{}
                };

                colors = new int[]{colorActive};
            }

            return new ColorStateList(states, colors).withAlpha(204);
        }

        /**
         * Caches a row's views so a recycled row skips findViewById.
         */
        private static class ViewHolder {
            HighlightedTextView name;
            ImageView icon;
        }
    }
}
