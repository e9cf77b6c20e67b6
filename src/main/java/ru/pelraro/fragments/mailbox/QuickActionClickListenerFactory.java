package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.cmd.MarkOperation;

/**
 * Makes the click listeners of the quick action buttons a mail row shows when it is swiped open.
 * Each listener acts on the mail or thread with the given id.
 */
public interface QuickActionClickListenerFactory {

    View.OnClickListener createMarkOperationListener(MarkOperation operation, Comparable id);

    View.OnClickListener createAlternateMarkOperationListener(MarkOperation operation, Comparable id);

    View.OnClickListener createNoSpamListener(Comparable id);

    View.OnClickListener createSpamListener(Comparable id);

    View.OnClickListener createArchiveListener(Comparable id);

    View.OnClickListener createTrashListener(Comparable id);

    View.OnClickListener createMoveListener(Comparable id);
}
