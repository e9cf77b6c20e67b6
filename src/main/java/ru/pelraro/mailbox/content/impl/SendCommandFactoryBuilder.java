/*
 * A registry that maps a pair of message type and send reason to a factory building the composite
 * send command. addFactory registers a factory and getFactory looks it up, so each combination
 * must be registered before it is requested.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;

public class SendCommandFactoryBuilder {

    /**
     * Keys are Pairs compared by the equality of both members. Adding the same type and reason
     * again replaces the earlier factory.
     */
    private final Map<Pair<SendMessageType, SendMessageReason>, SendCommandFactory> mFactories = new HashMap<>();

    public interface SendCommandFactory {
        CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams msgParams,
                                           ProgressObserver<AttachmentsUploader.ProgressData> progressDataProgressObserver);
    }

    public void addFactory(SendMessageType type, SendMessageReason reason, SendCommandFactory cmdFactory) {
        Pair<SendMessageType, SendMessageReason> pair = new Pair<>(type, reason);
        mFactories.put(pair, cmdFactory);
    }

    public SendCommandFactory getFactory(SendMessageType type, SendMessageReason reason) {
        Pair<SendMessageType, SendMessageReason> pair = new Pair<>(type, reason);
        SendCommandFactory factory = mFactories.get(pair);
        // An unregistered combination throws UnsupportedOperationException instead of returning
        // null.
        if (factory == null) {
            throw new UnsupportedOperationException("Operation is not supported");
        }
        return factory;
    }
}
