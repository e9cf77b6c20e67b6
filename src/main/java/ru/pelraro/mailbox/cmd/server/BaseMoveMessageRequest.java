package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Base of the posts that move messages (to a folder, or to spam): the message ids go in "ids".
 * R names the result its subclasses make; the base declares the reply's result as any object.
 */
public abstract class BaseMoveMessageRequest<P extends BaseMoveMessageRequest.Params, R> extends PostServerRequest<P, Object> {

    public BaseMoveMessageRequest(Context context, P params) {
        super(context, params);
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "ids", type = Param.Type.COLLECTION)
        final String[] mIdsToMove;

        public Params(MailboxContext mailboxContext, String... ids) {
            super(mailboxContext);
            mIdsToMove = ids;
        }

        public String[] getIdsToMove() {
            return Arrays.copyOf(mIdsToMove, mIdsToMove.length);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Arrays.equals(mIdsToMove, ((Params) o).mIdsToMove);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(mIdsToMove);
        }
    }
}
