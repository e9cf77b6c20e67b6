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

    View.OnClickListener createDeleteListener(Comparable id);

    View.OnClickListener createToggleListener(Comparable id);

    View.OnClickListener createSingleActionListener(Comparable id);

    View.OnClickListener createFolderAwareListener(Comparable id);

    View.OnClickListener createMarkListener(Comparable id);
}
