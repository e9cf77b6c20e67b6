/*
 * setUp registers the provider before each test, and each test then stores rows through insert
 * commands and reads them back through query commands. One test stores two queued messages, only
 * one with a local file attachment. It counts the stored attachment infos and the messages still
 * counted as valid to send. The other test stores two money attachments, marks one TO_CANCEL
 * through UpdateAttachMoneyInternalState and selects by that state.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * A queued message is stored with its attachments and keeps the copied attachments alive until
 * only messages the server refused as bad remain; a cancelled money transfer waits for the sync
 * in the "to cancel" state.
 */
@RunWith(RobolectricTestRunner.class)
public class SendQueueDbCommandsTest {

    private static final String ACCOUNT = "user@example.test";

    /**
     * Returns a new CommandGroupExecutor for both the group and the single-command request,
     * whatever type is asked for.
     */
    private static final CommandContext NOW = new CommandContext() {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String type) {
            return new CommandGroupExecutor();
        }
    };

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
    }

    @Test
    public void onlyMessagesRefusedAsBadStopCountingAsQueued() throws Exception {
        // An EDIT message whose attachments editor state, holding one local file, is saved into
        // the params before the insert.
        SendMessagePersistParamsImpl queued = message(SendMessageState.EDIT);
        AttachmentsEditor editor = new AttachmentsEditor();
        editor.add(new MailAttacheEntryLocalFile(1L, "photo.jpg", "/photo.jpg", "file:///photo.jpg", null));
        queued.saveAttachmentsEditorState(editor.getState());
        new InsertSendMessageParamsCmd(context, queued).execute(NOW).get();
        // A second message, in BAD_MESSAGE_ERROR and with no attachments.
        new InsertSendMessageParamsCmd(context, message(SendMessageState.BAD_MESSAGE_ERROR)).execute(NOW).get();

        // One AttachPersistInfo row is stored, from the single attachment of the first message.
        assertEquals(1, MailContentProvider.<AttachPersistInfo, Integer>getDao(context, AttachPersistInfo.class).countOf());
        // Two messages are stored but only the EDIT one counts; the BAD_MESSAGE_ERROR one is left
        // out of the valid count.
        assertEquals(1, new GetValidSendMessageParamsCountCmd(context).execute(NOW).get().getCount());
    }

    @Test
    public void cancelledTransferWaitsForTheSync() throws Exception {
        // Only tx-1 is given ACCOUNT; tx-2 is stored without setting an account.
        AttachMoney transfer = new AttachMoney("tx-1", "100", "RUB", "visa", 0L);
        transfer.setAccount(ACCOUNT);
        new InsertAttachMoneyCmd(context, transfer).execute(NOW).get();
        new InsertAttachMoneyCmd(context, new AttachMoney("tx-2", "5", "RUB", "visa", 0L)).execute(NOW).get();

        // Only tx-1 is switched to TO_CANCEL.
        new UpdateAttachMoneyInternalState(context,
                new UpdateAttachMoney.Params<>("tx-1", AttachMoney.State.TO_CANCEL)).execute(NOW).get();

        java.util.List<AttachMoney> toCancel = new SelectAttachMoneyByState(context, AttachMoney.State.TO_CANCEL)
                .execute(NOW).get().getList();
        // The select finds tx-1 alone, since tx-2 was never set to TO_CANCEL.
        assertEquals(1, toCancel.size());
        assertEquals("tx-1", toCancel.get(0).getTransactionId());
    }

    /**
     * Builds fresh send params for ACCOUNT in the given state.
     */
    private static SendMessagePersistParamsImpl message(SendMessageState state) {
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin(ACCOUNT);
        params.setState(state);
        return params;
    }
}
