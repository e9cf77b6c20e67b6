/*
 * Sets up edit mode for a thread list. Selected keys are mapped through the adapter to thread ids
 * for a ThreadEditorFactory, the menu and toolbar ids point to thread actions, and undo text comes
 * from a thread-specific provider. Each action override runs the inherited action first. It then
 * sends a "ThreadListEdit_Action" analytics event with the action name and an item count, unless
 * the context is AnalyticsExempt.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ThreadsEditModeController extends EditModeController {

    protected ThreadsEditModeController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    protected ThreadsEditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory moveCompleteDialogFactory) {
        super(fragment, moveCompleteDialogFactory);
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] selectedItems) {
        // Unlike the mail controller, this passes only thread ids and no folder ids.
        String items[] = new String[selectedItems.length];
        for (int i = 0; i < selectedItems.length; i++) {
            Comparable<?> id = selectedItems[i];
            // Each selected key must resolve to a MailThreadRepresentation; the id is taken from
            // its mail thread.
            MailThreadRepresentation item = (MailThreadRepresentation)getFragment().getTypedMailsAdapter().getItem(id);
            items[i] = item.getMailThread().getId();
        }
        return new EditorFactory.ThreadEditorFactory(items);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.threads_edit_mode;
    }

    @Override
    public int flagItemId() {
        return R.id.toolbar_thread_action_unflag;
    }

    @Override
    protected int unflagItemId() {
        return R.id.toolbar_thread_action_flag;
    }

    @Override
    protected int unreadItemId() {
        return R.id.toolbar_thread_action_unread;
    }

    @Override
    protected int readItemId() {
        return R.id.toolbar_thread_action_read;
    }

    @Override
    protected int archiveItemId() {
        return R.id.toolbar_thread_action_archive;
    }

    @Override
    protected int trashItemId() {
        return R.id.toolbar_thread_action_delete;
    }

    @Override
    protected int notSpamItemId() {
        return R.id.toolbar_thread_action_unspam;
    }

    @Override
    protected int spamItemId() {
        return R.id.toolbar_thread_action_spam;
    }

    @Override
    protected int moveItemId() {
        return R.id.toolbar_thread_action_move;
    }

    @Override
    protected int unflagAltItemId() {
        return R.id.toolbar_thread_sub_action_unflag;
    }

    @Override
    protected int flagAltItemId() {
        return R.id.toolbar_thread_sub_action_flag;
    }

    @Override
    protected int unreadAltItemId() {
        return R.id.toolbar_thread_sub_action_unread;
    }

    @Override
    protected int readAltItemId() {
        return R.id.toolbar_thread_sub_action_read;
    }

    @Override
    @Analytics
    protected void markNotSpam() {
        // The inherited action runs first, and tracking never changes what it did.
        super.markNotSpam();
        Context context = getContext();
        Map<String, String> props = new LinkedHashMap<>();
        props.put("Action", String.valueOf("MarkNotSpam"));
        // The count is whatever getSelectedItemsCount reports after the action has run.
        props.put("Count", String.valueOf(getSelectedItemsCount()));
        // An AnalyticsExempt context skips only the event; the action has already run.
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("ThreadListEdit_Action", props);
    }

    @Override
    @Analytics
    protected void markSpam() {
        super.markSpam();
        Context context = getContext();
        Map<String, String> props = new LinkedHashMap<>();
        props.put("Action", String.valueOf("MarkSpam"));
        props.put("Count", String.valueOf(getSelectedItemsCount()));
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("ThreadListEdit_Action", props);
    }

    @Override
    @Analytics
    protected void archive() {
        super.archive();
        Context context = getContext();
        Map<String, String> props = new LinkedHashMap<>();
        props.put("Action", String.valueOf("Archive"));
        props.put("Count", String.valueOf(getSelectedItemsCount()));
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("ThreadListEdit_Action", props);
    }

    @Override
    @Analytics
    void applyMark(MarkOperation operation, EditorFactory factory) {
        super.applyMark(operation, factory);
        Context context = getContext();
        Map<String, String> props = new LinkedHashMap<>();
        props.put("Action", String.valueOf(operation.getNameForLogger()));
        props.put("Count", String.valueOf(factory.getCount()));
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("ThreadListEdit_Action", props);
    }

    @Override
    @Analytics
    protected void moveToFolder() {
        super.moveToFolder();
        Context context = getContext();
        Map<String, String> props = new LinkedHashMap<>();
        // A move to any folder is logged under the single label "Move".
        props.put("Action", String.valueOf("Move"));
        props.put("Count", String.valueOf(getSelectedItemsCount()));
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("ThreadListEdit_Action", props);
    }

    @Override
    @Analytics
    protected void moveToTrash() {
        super.moveToTrash();
        Context context = getContext();
        Map<String, String> props = new LinkedHashMap<>();
        // A move to trash is logged as "MoveToBin", and permanent removal below as "Delete".
        props.put("Action", String.valueOf("MoveToBin"));
        props.put("Count", String.valueOf(getSelectedItemsCount()));
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("ThreadListEdit_Action", props);
    }

    @Override
    @Analytics
    protected void removeFromTrash() {
        super.removeFromTrash();
        Context context = getContext();
        Map<String, String> props = new LinkedHashMap<>();
        props.put("Action", String.valueOf("Delete"));
        props.put("Count", String.valueOf(getSelectedItemsCount()));
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("ThreadListEdit_Action", props);
    }

    @Override
    protected UndoStringProvider createUndoStringProvider(int selectedItemsCount) {
        // The selection count lets the undo text match the number of threads affected.
        return new ThreadUndoStringProvider(selectedItemsCount);
    }

}
