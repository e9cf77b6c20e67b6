/*
 * Shows the app's dialog fragments in a bare FragmentActivity under Robolectric and checks how
 * each one hands back its outcome. A target fragment gets the outcome through onActivityResult
 * with the request code's id. A dialog given only a request code, once restored after recreation,
 * reaches its activity through ResultReceiverDialog.DialogResultReceiver. TargetFragment and
 * ReceiverActivity only record what they receive, and the tests assert on those fields. Each test
 * shows its dialog, runs the pending fragment transactions so the dialog exists at once, then
 * drives it through its list or a cancel.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;

import ru.pelraro.ui.RequestCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's dialogs hand their result to the fragment that showed them, under the request code it
 * passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionListDialogTest {

    private FragmentActivity activity;
    /**
     * Committed with commitNow in setUp, so it is attached to the manager before any dialog names
     * it as target.
     */
    private TargetFragment target;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The support AlertDialog needs an AppCompat theme; the activity is already set up, so the
        // theme is applied here before any dialog is shown.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        target = new TargetFragment();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
    }

    @Test
    public void aClickedActionIsReturnedToTheTargetUnderItsRequestCode() {
        ActionListDialog dialog = new ActionListDialog();
        Bundle args = new Bundle();
        args.putString("title_string", "Attachment");
        args.putSerializable("actions", new Action[]{new Action(1, "Open"), new Action(2, "Save")});
        dialog.setArguments(args);
        dialog.setTargetWithCode(target, RequestCode.SAVE_ATTACHMENT);
        dialog.show(activity.getSupportFragmentManager(), "actions");
        // show only queues a transaction; running it now creates the dialog, so getDialog below is
        // not null.
        activity.getSupportFragmentManager().executePendingTransactions();

        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The shadow fills the list with its item views, which performItemClick needs; the count
        // check then confirms one row per action.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second action, Save with id 2, which the result extra must carry.
        shadowOf(list).performItemClick(1);

        // The fragment receives the plain int id; RequestCode.from maps it back to the enum
        // constant.
        assertEquals(RequestCode.SAVE_ATTACHMENT, RequestCode.from(target.requestCode));
        assertEquals(Activity.RESULT_OK, target.resultCode);
        assertEquals(2, ((Action) target.data.getSerializableExtra("extra_item_click_action")).getId());
        // The click also closes the dialog: it is either gone or no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void aClickAfterTheScreenIsRecreatedIsReturnedToTheActivityUnderItsRequestCode() {
        // There is no target fragment here: the dialog lives in an activity that implements the
        // receiver interface, and it has only a request code.
        ActivityController<ReceiverActivity> screen = Robolectric.buildActivity(ReceiverActivity.class).setup();
        ActionListDialog dialog = new ActionListDialog();
        Bundle args = new Bundle();
        args.putString("title_string", "Attachment");
        args.putSerializable("actions", new Action[]{new Action(1, "Open"), new Action(2, "Save")});
        dialog.setArguments(args);
        dialog.setRequestCode(RequestCode.SAVE_ATTACHMENT);
        dialog.show(screen.get().getSupportFragmentManager(), "actions");
        screen.get().getSupportFragmentManager().executePendingTransactions();

        // Recreation destroys the activity and restores the dialog under its tag from saved state;
        // the click goes to the restored instance, so the request code and the actions must
        // survive that round trip.
        ReceiverActivity recreated = screen.recreate().get();
        ActionListDialog restored = (ActionListDialog) recreated.getSupportFragmentManager().findFragmentByTag("actions");
        ListView list = ((AlertDialog) restored.getDialog()).getListView();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);

        assertEquals(RequestCode.SAVE_ATTACHMENT, recreated.requestCode);
        assertEquals(2, ((Action) recreated.data.getSerializableExtra("extra_item_click_action")).getId());
    }

    @Test
    public void backingOutOfAProgressCancelsUnlessTheUserMayGiveUpTheOperation() {
        LoadingProgressDialog progress = LoadingProgressDialog.newInstance("Downloading");
        progress.setTargetWithCode(target, RequestCode.PROGRESS);
        progress.show(activity.getSupportFragmentManager(), "progress");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(progress.isProgressShown());
        // Cancels the way the back key would; Dialog posts its cancel message, so the looper must
        // run before the target sees the result.
        progress.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RequestCode.PROGRESS, RequestCode.from(target.requestCode));
        assertEquals(Activity.RESULT_CANCELED, target.resultCode);

        // Only data is cleared; the second result is still told apart from the first by its
        // different request code and result code.
        target.data = null;
        LoadingProgressDialog loading = new CancelableLoadingProgressDialog();
        loading.setTargetWithCode(target, RequestCode.CANCEL_LOADING);
        loading.show(activity.getSupportFragmentManager(), "loading");
        activity.getSupportFragmentManager().executePendingTransactions();
        loading.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RequestCode.CANCEL_LOADING, RequestCode.from(target.requestCode));
        // Unlike the plain progress, cancelling this one reports RESULT_OK under CANCEL_LOADING.
        assertEquals(Activity.RESULT_OK, target.resultCode);
    }

    @Test
    public void aCodeOfAnotherComponentIsUnknown() {
        // An id that no enum constant carries maps to UNKNOWN instead of failing.
        assertEquals(RequestCode.UNKNOWN, RequestCode.from(0x7fff));
        assertNull(EntityAction.from(RequestCode.PROGRESS));
        RequestCode code = EntityAction.MOVE.getCode(EntityAction.Entity.THREAD);
        // The code's id alone restores both the action and its entity, through RequestCode.from
        // and EntityAction.getEntity.
        assertEquals(EntityAction.MOVE, EntityAction.from(RequestCode.from(code.id())));
        assertEquals(EntityAction.Entity.THREAD, EntityAction.getEntity(code));
    }

    public static class TargetFragment extends Fragment {
        /**
         * Holds -1 until onActivityResult runs.
         */
        int requestCode = -1;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public static class ReceiverActivity extends FragmentActivity implements ResultReceiverDialog.DialogResultReceiver {
        RequestCode requestCode;
        Intent data;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, so the dialog restored during recreation also gets an
            // AppCompat theme.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    /**
     * Serializable because the actions travel as a serializable array in the dialog's arguments
     * and come back as an extra of the result intent.
     */
    private static class Action implements ActionListDialog.ActionItem, Serializable {
        private final int id;
        private final String label;

        Action(int id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public int getIconResId() {
            return 0;
        }

        @Override
        public String toString(Context context) {
            // Returns the label given to the constructor; the context is ignored.
            return label;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getTag(Context context) {
            return null;
        }
    }
}
