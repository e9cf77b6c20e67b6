package ru.pelraro.ctrl.dialogs;

import javax.annotation.Nullable;

import ru.pelraro.ui.RequestCode;

/**
 * An action the dialogs confirm on mails or threads. Move and archive have one request code per
 * kind of entity, so the screen that gets the result knows both what was done and to what. The
 * edit modes confirm spam, not-spam, move to trash and removal from the trash under one code for
 * mails and threads alike (SPAM_DIALOG, NO_SPAM_DIALOG, REMOVE_DIALOG, REMOVE_FROM_TRASH_DIALOG):
 * these read as mail codes, since on the thread screen a thread's spam or removal ends as its
 * mails' do, with the recount that closes the emptied screen. The list confirms a move or a read
 * mark that takes the selected meta threads along under one code each (MOVE_WITH_META_THREADS,
 * MARK_WITH_META_THREADS).
 */
public enum EntityAction {
    ARCHIVE(RequestCode.ARCHIVE_THREAD, RequestCode.ARCHIVE_MAIL),
    MOVE(RequestCode.MOVE_THREAD, RequestCode.MOVE_MAIL, RequestCode.MOVE_WITH_META_THREADS),
    REMOVE(RequestCode.REMOVE_THREAD, RequestCode.REMOVE_DIALOG, RequestCode.REMOVE_FROM_TRASH_DIALOG),
    SPAM(RequestCode.SPAM_THREAD, RequestCode.SPAM_DIALOG, RequestCode.NO_SPAM_DIALOG),
    MARK(RequestCode.MARK_WITH_META_THREADS, RequestCode.MARK_WITH_META_THREADS);

    /**
     * The kind of entity an action applies to.
     */
    public enum Entity {
        MAIL, THREAD
    }

    private final RequestCode mThreadCode;
    private final RequestCode[] mMailCodes;

    EntityAction(RequestCode threadCode, RequestCode... mailCodes) {
        mThreadCode = threadCode;
        mMailCodes = mailCodes;
    }

    public RequestCode getCode(Entity entity) {
        return entity == Entity.THREAD ? mThreadCode : mMailCodes[0];
    }

    /**
     * @return the action the code was made for, or null for a code of no entity action
     */
    @Nullable
    public static EntityAction from(RequestCode code) {
        for (EntityAction action : values()) {
            if (action.mThreadCode == code || action.isMailCode(code)) {
                return action;
            }
        }
        return null;
    }

    /**
     * @return the kind of entity the code was made for, or null for a code of no entity action
     */
    @Nullable
    public static Entity getEntity(RequestCode code) {
        for (EntityAction action : values()) {
            if (action.isMailCode(code)) {
                return Entity.MAIL;
            }
            if (action.mThreadCode == code) {
                return Entity.THREAD;
            }
        }
        return null;
    }

    private boolean isMailCode(RequestCode code) {
        for (RequestCode mailCode : mMailCodes) {
            if (mailCode == code) {
                return true;
            }
        }
        return false;
    }
}
