/*
 * A login screen fragment that reports a fixed app package and starts the login-account
 * performance trace when login starts. Once auth completes, it calls cancelAll on the
 * RequestArbiter obtained from the application context.
 */
package ru.pelraro.mailapp;

import ru.pelraro.auth.LoginScreenFragment;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailRuLoginActivity", logLevel = Level.D)
public class MailRuLoginActivity2 extends LoginScreenFragment {

    private static final Log LOG = Log.getLog(MailRuLoginActivity2.class);

    @Override
    protected void onAuthCompleted() {
        super.onAuthCompleted();
        // Runs only after the base completion steps have finished.
        RequestArbiter.from(getActivity().getApplicationContext()).cancelAll();
    }

    @Override
    protected String getAppPackage() {
        return "com.my.mail";
    }

    @Override
    protected void startLogin() {
        // The trace starts before super.startLogin, so the timing also covers the base class's own
        // start of the login.
        PerformanceMonitor.getInstance(getContext()).getLoginAccountTrace().start();
        super.startLogin();
    }
}
