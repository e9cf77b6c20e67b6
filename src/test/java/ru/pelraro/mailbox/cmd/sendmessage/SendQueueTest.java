/*
 * Tests the database commands of the sending queue against MailContentProvider, which is
 * registered with Robolectric in setUp. Messages enter through InsertSendMessageParamsCmd.
 * SelectFirstSendMessagePersistParamsCmd returns the next message to send together with a count of
 * candidates, and DeleteSendMessageParamsCmd removes a sent message. Every command is run through
 * NOW, and get() is called on it right away for the result.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import ru.pelraro.mailbox.cmd.database.InsertSendMessageParamsCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * The order the sending queue sends in: oldest first, never a message being edited, and past the
 * failed ones once a send of the run failed; a sent message leaves with its attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

    /**
     * Both executor getters return a new CommandGroupExecutor, whatever the type, so no shared
     * executor outlives a call.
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
        // Registers the provider under its authority so the commands' queries reach it.
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
    }

    @Test
    public void nextMessageIsTheOldestNotEditedAndPastFailuresOnceOneFailed() throws Exception {
        // Inserted in order, oldest first. The edited message is the oldest, yet it must never be
        // chosen.
        queue(SendMessageState.EDIT);
        SendMessagePersistParamsImpl failed = queue(SendMessageState.BAD_MESSAGE_ERROR);
        SendMessagePersistParamsImpl waiting = queue(SendMessageState.SENDING);

        // With no failure in this run, the oldest message that is not being edited comes first.
        // That is the failed one, so the count of 2 covers the failed and the sending messages.
        AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> first = new SelectFirstSendMessagePersistParamsCmd(context).execute(NOW).get();
        assertEquals(failed.getId(), first.getItem().getId());
        assertEquals(2, first.getCount());

        // Passing true means a send has already failed in this run. Failed messages are skipped,
        // so the waiting message is picked and it alone is counted.
        AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> afterFailure = new SelectFirstSendMessagePersistParamsCmd(context, true).execute(NOW).get();
        assertEquals(waiting.getId(), afterFailure.getItem().getId());
        assertEquals(1, afterFailure.getCount());
    }

    @Test
    public void sentMessageLeavesWithItsAttachments() throws Exception {
        // A sent message that carries one local-file attachment, saved through the attachments
        // editor's state.
        SendMessagePersistParamsImpl sent = SendMessagePersistParamsImpl.createInstance();
        sent.setLogin("user@example.test");
        AttachmentsEditor editor = new AttachmentsEditor();
        editor.add(new MailAttacheEntryLocalFile(1L, "photo.jpg", "/photo.jpg", "file:///photo.jpg", null));
        sent.saveAttachmentsEditorState(editor.getState());
        new InsertSendMessageParamsCmd(context, sent).execute(NOW).get();

        // A count of 1 means exactly the one message row was deleted.
        assertEquals(1, new DeleteSendMessageParamsCmd(context, sent.getId()).execute(NOW).get().getCount());

        // No attachment row is left, so the deletion also removed the message's attachments.
        assertEquals(0, MailContentProvider.<AttachPersistInfo, Integer>getDao(context, AttachPersistInfo.class).countOf());
        // With the message gone, the queue yields no item.
        assertNull(new SelectFirstSendMessagePersistParamsCmd(context).execute(NOW).get().getItem());
    }

    /**
     * The tests compare getId() of the returned object with the selected row's id, so they rely on
     * the insert setting that id on this object.
     */
    private SendMessagePersistParamsImpl queue(SendMessageState state) throws Exception {
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin("user@example.test");
        params.setState(state);
        new InsertSendMessageParamsCmd(context, params).execute(NOW).get();
        return params;
    }
}
