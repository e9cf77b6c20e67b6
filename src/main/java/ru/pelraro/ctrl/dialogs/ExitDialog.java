/*
 * Asks the user to confirm signing out and then requests the logout. newInstance sets the exit
 * title and message. getMessage formats that message with the profile login from the data manager,
 * which onAttach obtains, so the message can only be built after attach. On confirmation
 * performAction calls confirm() and then logout(), which requests logout with the activity as
 * listener and tracks a "Sign_Out_Action" event when the fragment is attached.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;

import com.my.mail.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ExitDialog")
public class ExitDialog extends RepeatableDialog {

    private static final Log log4 = Log.getLog(ExitDialog.class);

    private CommonDataManager dataManager;

    public static ExitDialog newInstance() {
        ExitDialog exitDialog = new ExitDialog();
        Builder args = ExitDialog.builder().setFolderId(0L).setTitle(R.string.mapp_exit).setMessage(R.string.mapp_exit_confirm);
        exitDialog.setArguments(args.build());
        return exitDialog;
    }

    @Override
    protected String getMessage() {
        // The "message" resource is a format string that takes the login as its single argument.
        return getString(getArguments().getInt("message"),
                dataManager.getMailboxContext().getProfile().getLogin());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    protected void performAction() {
        confirm();
        logout();
    }

    @Override
    public boolean shouldShowCheckBox() {
        // Always false: this dialog never shows the checkbox.
        return false;
    }

    @Analytics
    private void logout() {
        // The host activity must implement DataManager.LogoutLastAccountListener, otherwise this
        // cast throws ClassCastException.
        dataManager.requestLogout((DataManager.LogoutLastAccountListener) getActivity());
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The event is sent with no parameters and only while attached; this method does not
        // consult an ErrorAnalyzer.
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Sign_Out_Action", params);
        }
    }
}
