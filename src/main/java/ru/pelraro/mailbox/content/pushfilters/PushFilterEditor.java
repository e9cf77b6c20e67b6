/*
 * Changes whether push filters are accepted, for a single item or a whole group, by submitting a
 * database command through the data manager. When the command completes, the editor posts a change
 * for that filter's resource URI and resends settings for all accounts; it does this without
 * checking the command's result. getAccessor hands out a new FilterAccessor on each call.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkGroupPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterItemDbCommand;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.SettingsUtil;

public class PushFilterEditor extends ActionBuilderImpl<PushFilterEditor> {

    public PushFilterEditor(Context context, CommonDataManager dataManager) {
        super(context, dataManager);
    }

    /**
     * The posted URI is the filter content URI plus push_filter_item and the filter id, so a
     * filter with id 42 posts ".../push_filter_item/42".
     */
    public void mark(final PushFilter pushFilter, boolean isAccept) {
        MarkPushFilterItemDbCommand command = new MarkPushFilterItemDbCommand(getContext(),
                new MarkPushFilterDbCommand.Params(pushFilter, isAccept));
        final CommonDataManager dataManager = getDataManager();
        dataManager.submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                dataManager.postResourceChanged(PushFilterEntity.CONTENT_URI.buildUpon()
                        .appendPath("push_filter_item")
                        .appendEncodedPath(((Long) pushFilter.getId()).toString())
                        .build());
                SettingsUtil.sendSettingsAllAccounts(getContext());
            }
        });
    }

    public void markGroup(final PushFilter pushFilter, boolean isAccept) {
        final Long id = pushFilter.getId();
        // A group with a negative id is skipped entirely: no command runs, and nothing is posted
        // or sent.
        if (id >= 0) {
            MarkGroupPushFilterDbCommand command = new MarkGroupPushFilterDbCommand(getContext(),
                    new MarkPushFilterDbCommand.Params(pushFilter, isAccept));
            final CommonDataManager dataManager = getDataManager();
            dataManager.submitRequest(command, new CommandCompleteListener() {
                @Override
                public void onCommandComplete(Command command) {
                    // Built like the item URI but from the group content URI, for example
                    // ".../push_filter_group/7" for id 7. The id is read once, before submission,
                    // and the callback uses that value.
                    dataManager.postResourceChanged(PushGroupFilterEntity.CONTENT_URI.buildUpon()
                            .appendPath("push_filter_group")
                            .appendEncodedPath(id.toString())
                            .build());
                    SettingsUtil.sendSettingsAllAccounts(getContext());
                }
            });
        }
    }

    public FilterAccessor getAccessor() {
        return new FilterAccessor();
    }
}
