/*
 * Posts message mark changes to the server. The Builder looks at each message's locally changed
 * mark bits and files the message id under each matching MarkOperation. Params keeps that map. Its
 * mMarks provider, a COMPLEX_OBJECT param, flattens the map into indexed name/value pairs named
 * after the operation. The reply body is not read, and an empty result comes back.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the marks the user set on messages, grouped by operation: the ids to mark unread go in
 * "unread", to mark read in "read", to flag in "flagged", to unflag in "unflagged".
 */
@UrlPath(segments = {"api", "v1", "messages", "flags"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MarkMessage", logLevel = Level.D)
public class MarkMessageCommand extends PostServerRequest<MarkMessageCommand.Params, CommandResult> {

    public MarkMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        /**
         * Maps each operation to its ids in the order they were added. The public constructor
         * keeps the given map as it is, without copying it.
         */
        private final Map<MarkOperation, List<String>> mOperations;

        /**
         * This is a method reference, not a stored value, so the pairs are rebuilt from
         * mOperations each time the provider is asked.
         */
        @Param(method = HttpMethod.POST, type = Param.Type.COMPLEX_OBJECT)
        private final RequestParamsProvider mMarks = this::createMarkParams;

        public Params(MailboxContext mailboxContext, Map<MarkOperation, List<String>> operations) {
            super(mailboxContext);
            mOperations = operations;
        }

        public static Builder getBuilder() {
            return new Builder();
        }

        /**
         * Each id becomes one pair under its operation's name, together with its position in that
         * list. For example, ids a and b to mark read give (read, a, 0) and (read, b, 1).
         */
        private List<NameValuePair> createMarkParams() {
            List<NameValuePair> params = new ArrayList<>();
            for (Map.Entry<MarkOperation, List<String>> entry : mOperations.entrySet()) {
                String name = getParamName(entry.getKey());
                for (int i = 0; i < entry.getValue().size(); i++) {
                    params.add(new ParamNameValuePair(name, entry.getValue().get(i), i));
                }
            }
            return params;
        }

        private static String getParamName(MarkOperation operation) {
            // Bit index 0 is taken as the read mark, where a true result means unread. Any other
            // bit index is taken as the flag mark, where true means flagged.
            if (operation.getBitIndex() == 0) {
                return operation.getOperationResult() ? "unread" : "read";
            }
            return operation.getOperationResult() ? "flagged" : "unflagged";
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mOperations.equals(((Params) o).mOperations);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mOperations.hashCode();
        }

        /**
         * Puts each message's id under every operation its local changes call for.
         */
        public static class Builder {

            /**
             * An EnumMap iterates operations in declaration order, so the built pairs come out in
             * a fixed order.
             */
            private final Map<MarkOperation, List<String>> mOperations = new EnumMap<>(MarkOperation.class);

            public Builder add(MailMessage message) {
                // Each operation is tested against its own bit of the local-changes mask. With a
                // mask of 0b10, only operations with bit index 1 qualify. Of those, only the ones
                // for which needChangeValue returns false are taken.
                for (MarkOperation operation : MarkOperation.values()) {
                    // a mark changed locally goes to the server as the message has it now
                    if ((message.getLocalChangesBitmask() & (1 << operation.getBitIndex())) != 0
                            && !operation.needChangeValue(message)) {
                        // Lists are created on first use. An operation that never matched has no
                        // entry, so it sends no pairs.
                        List<String> ids = mOperations.get(operation);
                        if (ids == null) {
                            ids = new ArrayList<>();
                            mOperations.put(operation, ids);
                        }
                        ids.add(message.getId());
                    }
                }
                return this;
            }

            public Map<MarkOperation, List<String>> build() {
                // Returns a new map, so operations that first appear in the builder later are not
                // added to it.
                return new EnumMap<>(mOperations);
            }
        }
    }
}
