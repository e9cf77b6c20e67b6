package ru.pelraro.ui;

import ru.pelraro.fragments.view.EditModeTutorialView;

/**
 * The main mail list screen as its list, reply menu and edit-mode tutorial reach it.
 */
public interface NavigationHost {

    /**
     * True while the list shows the mails of one meta-thread (a mail category) rather than a folder.
     */
    boolean isMetaThreadsMode();

    /**
     * The main action of the floating reply menu was chosen.
     */
    void onReplyMenuAction();

    void showEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams);

    void updateEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams);
}
