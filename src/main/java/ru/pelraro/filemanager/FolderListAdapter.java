/*
 * Spinner adapter over a list of folder names in which the last entry is the current folder. The
 * collapsed view shows only the name. Each drop-down row is indented by its position, and the last
 * row is highlighted and coloured as current. Both views reuse recycled rows through holders kept
 * in the view tags.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ru.filemanager.res.Colors;
import ru.filemanager.res.Dimens;
import ru.filemanager.res.Ids;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "FolderListAdapter")
public class FolderListAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private static final Log log = Log.getLog(FolderListAdapter.class);
    private final List<String> folders;
    private final int itemLayoutRes;
    private final int dropDownLayoutRes;

    public FolderListAdapter(Context context, int itemLayoutRes, List<String> folders, int dropDownLayoutRes) {
        super(context, itemLayoutRes, folders);

        this.folders = folders;
        this.itemLayoutRes = itemLayoutRes;
        this.dropDownLayoutRes = dropDownLayoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params of the item layout's root are not
            // applied.
            convertView = inflater.inflate(itemLayoutRes, null);

            holder = new ItemViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(Ids.spinner_item_icon);
            holder.nameView = (TextView) convertView.findViewById(Ids.spinner_item_name);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        String folder = folders.get(position);
        // Null entries are not bound.
        if (folder != null) {
            holder.nameView.setText(folder);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(dropDownLayoutRes, parent, false);

            holder = new DropDownViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(Ids.dropdown_item_icon);
            holder.nameView = (HighlightedTextView) convertView.findViewById(Ids.dropdown_item_name);

            convertView.setTag(holder);
        } else {
            holder = (DropDownViewHolder) convertView.getTag();
        }

        bindDropDownView(holder, position);

        // deeper folders are indented further
        int padding = getContext().getResources().getDimensionPixelSize(Dimens.folder_dropdown_padding);
        // Left padding grows with depth: with an 8px dimension, row 0 gets 8px and row 2 gets
        // 24px, while the other sides stay at one unit.
        convertView.setPadding(padding * (position + 1), padding, padding, padding);
        return convertView;
    }

    private void bindDropDownView(DropDownViewHolder holder, int position) {
        String folder = folders.get(position);
        if (folder != null) {
            // The current folder is the last element; only its row is highlighted, has its icon
            // selected and uses the current-text colour.
            boolean isCurrent = position == folders.size() - 1;
            holder.nameView.setText(folder);
            holder.nameView.setHighlighted(isCurrent);
            holder.iconView.setSelected(isCurrent);

            if (isCurrent) {
                holder.nameView.setTextColor(getContext().getResources().getColor(Colors.folder_current_text));
            } else {
                holder.nameView.setTextColor(getContext().getResources().getColor(Colors.folder_text));
            }
        }
    }

    /**
     * Holders cache the looked-up views in the row's tag so a recycled row skips findViewById.
     */
    private static class ItemViewHolder {
        ImageView iconView;
        TextView nameView;
    }

    private static class DropDownViewHolder {
        ImageView iconView;
        HighlightedTextView nameView;
    }
}
