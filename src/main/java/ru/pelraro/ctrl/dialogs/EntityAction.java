package ru.pelraro.ctrl.dialogs;

import javax.annotation.Nullable;

import ru.pelraro.ui.RequestCode;

/**
 * An action the dialogs confirm on mails or threads. Each action has one request code per kind of
 * entity, so the screen that gets the result knows both what was done and to what.
 */
public enum EntityAction {
    ARCHIVE(RequestCode.ARCHIVE_MAIL, RequestCode.ARCHIVE_THREAD),
    MOVE(RequestCode.MOVE_MAIL, RequestCode.MOVE_THREAD),
    REMOVE(RequestCode.REMOVE_MAIL, RequestCode.REMOVE_THREAD),
    SPAM(RequestCode.SPAM_MAIL, RequestCode.SPAM_THREAD);

    /**
     * The kind of entity an action applies to.
     */
    public enum Entity {
        MAIL, THREAD
    }

    private final RequestCode mMailCode;
    private final RequestCode mThreadCode;

    EntityAction(RequestCode mailCode, RequestCode threadCode) {
        mMailCode = mailCode;
        mThreadCode = threadCode;
    }

    public RequestCode getCode(Entity entity) {
        return entity == Entity.THREAD ? mThreadCode : mMailCode;
    }

    /**
     * @return the action the code was made for, or null for a code of no entity action
     */
    @Nullable
    public static EntityAction from(RequestCode code) {
        for (EntityAction action : values()) {
            if (action.mMailCode == code || action.mThreadCode == code) {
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
            if (action.mMailCode == code) {
                return Entity.MAIL;
            }
            if (action.mThreadCode == code) {
                return Entity.THREAD;
            }
        }
        return null;
    }
}
