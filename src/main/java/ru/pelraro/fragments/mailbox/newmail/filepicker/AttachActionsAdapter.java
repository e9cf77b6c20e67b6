/*
 * Shows the file picker's attach actions as a list and routes a tap on a row to the matching
 * PickerPresenter method. The list is built once, in the constructor. Enum names are read from a
 * string-array resource. The photo action is then dropped when the device reports neither camera,
 * and the money action is dropped when the state provider or the account's feature set rules it
 * out. Each row binds its text, icon and tag from an AttachAction constant. The holder's click
 * handler looks up that constant by adapter position and calls perform on it.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AttachActionsAdapter extends RecyclerView.Adapter {

    /**
     * Filtered actions in display order; assigned only in the constructor, so positions and ids do
     * not shift while the list is shown.
     */
    private List<ActionListDialog.ActionItem> actions;
    /**
     * Receives the calls made by AttachAction.perform when a row is tapped.
     */
    private PickerPresenter actionListener;
    private PickerPresenter.StateInfoProvider infoProvider;
    private Context context;

    public AttachActionsAdapter(Context contextn, PickerPresenter actionListenerN, PickerPresenter.StateInfoProvider providerN) {
        context = contextn;
        actionListener = actionListenerN;
        infoProvider = providerN;
        actions = new ArrayList<ActionListDialog.ActionItem>(buildActions());
        // Stable ids come from the enum ordinal, so each row keeps the same id no matter which
        // other actions were filtered out.
        setHasStableIds(true);
    }

    public ActionViewHolder createActionViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.filepicker_action, parent, false);
        return new ActionViewHolder(view);
    }

    public void bindActionViewHolder(ActionViewHolder holder, int position) {
        ActionListDialog.ActionItem item = actions.get(position);
        String stringItem = item.toString(context);
        holder.titleView.setText(stringItem);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setImageResource(item.getIconResId());

        // The tag is only written when non-null; otherwise a recycled row keeps whatever tag it
        // had before.
        if (item.getTag(context) != null) {
            holder.itemView.setTag(item.getTag(context));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createActionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ActionViewHolder.
        bindActionViewHolder((ActionViewHolder) holder, position);
    }

    @Override
    public long getItemId(int position) {
        return actions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    private List<ActionListDialog.ActionItem> buildActions() {
        // Photo stays offered if either a rear or a front camera exists; it is removed only when
        // both checks fail.
        boolean hasNotCameraAccess = !AccountAvatarAndNameFragment.hasCamera(context) && !AccountAvatarAndNameFragment.hasFrontCamera(context);
        List<ActionListDialog.ActionItem> actions = loadActionsFromResources();
        if (hasNotCameraAccess) {
            // List.remove(Object) drops the first matching entry and does nothing if the resource
            // did not list the action.
            actions.remove(AttachAction.CREATE_PHOTO);
        }
        if (!canSendMoney()) {
            actions.remove(AttachAction.SEND_MONEY);
        }
        return actions;
    }

    private boolean canSendMoney() {
        // Money transfer is hidden if the message already carries a money attachment or is
        // scheduled; only otherwise is the account's MONEY_TRANSFER feature consulted for this
        // login.
        if (infoProvider.hasMoneyAttaches() || infoProvider.isScheduledMessage()) {
            return false;
        }
        CommonDataManager dataManager = CommonDataManager.from(context);
        return dataManager.isFeatureSupported(infoProvider.getLogin(), MailFeature.MONEY_TRANSFER, new Context[] {context});
    }

    private List<ActionListDialog.ActionItem> loadActionsFromResources() {
        String[] actionsArray = context.getResources().getStringArray(R.array.add_attach_actions);
        List<ActionListDialog.ActionItem> actions = new ArrayList<ActionListDialog.ActionItem>();
        for (String id : actionsArray) {
            // Each array entry must spell an AttachAction constant exactly, or valueOf throws
            // IllegalArgumentException; the array order becomes the display order.
            AttachAction action = AttachAction.valueOf(id);
            actions.add(action);
        }
        return actions;
    }

    class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private ImageView iconView;

        ActionViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.add_attach_action);
            iconView = (ImageView) view.findViewById(R.id.add_attach_icon);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION is reported while the row is being removed or before layout catches up;
            // the tap is ignored then, instead of indexing the list with -1.
            if (position != RecyclerView.NO_POSITION) {
                // Only AttachAction constants are ever added to the list, so this cast holds.
                AttachAction item = (AttachAction) actions.get(position);
                item.perform(actionListener);
            }
        }
    }

    private enum AttachAction implements ActionListDialog.ActionItem {
        SELECT_FILE(R.string.mapp_attach_select_file, R.string.tag_attach_file, R.drawable.ic_add_attach_file),
        CREATE_PHOTO(R.string.take_photo, R.string.tag_take_photo, R.drawable.ic_add_attach_take_photo),
        SELECT_FILE_FROM_CLOUD(R.string.get_file_from_cloud, R.string.tag_get_file_from_cloud, R.drawable.ic_add_attach_form_cloud),
        SELECT_IMAGE(R.string.mapp_attach_select_image, R.string.tag_attach_image_or_video, R.drawable.ic_add_attach_picture),
        SELECT_FROM_OTHER_APP(R.string.mapp_attach_select_from_another_app, R.string.tag_attach_by_external_app, R.drawable.ic_add_attach_app),
        SEND_MONEY(R.string.attach_send_money, R.string.tag_send_money, R.drawable.ic_add_attach_money);

        /**
         * String resource ids for the row title and the view tag, and a drawable id for the icon.
         */
        private final int mTextResId;
        private final int mTagResId;
        private final int mIconResId;

        private AttachAction(int textResId, int tagResId, int icon) {
            this.mTextResId = textResId;
            this.mTagResId = tagResId;
            this.mIconResId = icon;
        }

        @Override
        public String toString(Context context) {
            return context.getResources().getString(mTextResId);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(mTagResId);
        }

        @Override
        public int getId() {
            // Used as the stable item id, so reordering the constants changes the ids.
            return ordinal();
        }

        @Override
        public int getIconResId() {
            return mIconResId;
        }

        void perform(PickerPresenter presenter) {
            // Each constant maps to exactly one presenter call; the current constants never reach
            // the default branch.
            switch (this) {
                case SELECT_FILE:
                    presenter.selectFile();
                    break;
                case CREATE_PHOTO:
                    presenter.takePhoto();
                    break;
                case SELECT_FILE_FROM_CLOUD:
                    presenter.selectFileFromCloud();
                    break;
                case SELECT_IMAGE:
                    presenter.selectImage();
                    break;
                case SELECT_FROM_OTHER_APP:
                    presenter.selectFromOtherApp();
                    break;
                case SEND_MONEY:
                    presenter.sendMoney();
                    break;
                default:
                    break;
            }
        }
    }
}
