/*
 * Shows ChangeNameDialog with a login, a current name and a NameValidator, targeted at a recording
 * fragment, then types into its field and presses the positive button. A rejected name leaves the
 * dialog open with an error on the field and sends no result. An accepted one reaches the target
 * as extras, together with the login and the name it replaces.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.my.mail.R;

import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.ui.RequestCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Editing an account's first name: the validator keeps a bad name in the dialog, a good one goes
 * to the settings screen with the login and the name it replaces.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeNameDialogTest {

    private FragmentActivity activity;
    private TargetFragment target;
    private ChangeNameDialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        target = new TargetFragment();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        // Ann is the current name; in the valid case it comes back unchanged as arg_prev_name.
        dialog = ChangeNameDialog.create(R.string.first_name_title, "user@mail.invalid", "Ann", new NameValidator(activity));
        dialog.setTarget(target, RequestCode.INPUT_FIRST_NAME);
        dialog.show(activity.getSupportFragmentManager(), "name");
        activity.getSupportFragmentManager().executePendingTransactions();
        // Runs queued main-thread work so the dialog's window and buttons exist before a test
        // touches them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anInvalidNameStaysInTheDialogWithItsError() {
        // The validator rejects Ann2, so no result may reach the target and the field must carry
        // an error.
        EditText input = enter("Ann2");
        clickOk();

        assertNull(target.data);
        assertNotNull(input.getError());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void aValidNameGoesToTheTargetWithTheLoginAndThePreviousName() {
        // The surrounding spaces are trimmed: the target gets Anna, not the text as typed.
        enter("  Anna ");
        clickOk();

        assertEquals(RequestCode.INPUT_FIRST_NAME.id(), target.requestCode);
        assertEquals(Activity.RESULT_OK, target.resultCode);
        assertEquals("user@mail.invalid", target.data.getStringExtra("arg_login"));
        assertEquals("Anna", target.data.getStringExtra("arg_name"));
        assertEquals("Ann", target.data.getStringExtra("arg_prev_name"));
    }

    /**
     * Types into the first EditText of the dialog's window and returns it, so the caller can check
     * its error.
     */
    private EditText enter(String text) {
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText input = findEditText(alert.getWindow().getDecorView());
        input.setText(text);
        return input;
    }

    /**
     * Searches the view tree depth-first and returns the first EditText it meets, or null when
     * there is none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void clickOk() {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drained so that any work the click posts has run before the assertions.
        ShadowLooper.idleMainLooper();
    }

    public static class TargetFragment extends Fragment {

        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
