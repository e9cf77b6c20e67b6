/*
 * Wraps a message, an optional cause and extra description lines into an IntegrityReport and hands
 * them to an upload command run on the app's request arbiter. Each message is prefixed with the
 * reporter's name, "error" by default, so "sync failed" is sent as "error: sync failed".
 */
package ru.pelraro.util;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.HockeyAppCrashUploadCommand;
import ru.pelraro.mailbox.cmd.server.HockeyappAssertReportParams;

/**
 * Uploads an {@link IntegrityReport} to the crash service, in the background; the report is named
 * after where it comes from.
 */
public class ErrorReporter {

    private final Context mContext;
    private final String mName;

    public ErrorReporter(Context context) {
        this(context, "error");
    }

    protected ErrorReporter(Context context, String name) {
        // Keeps the application context, so a reporter built from an activity does not hold on to
        // that activity.
        mContext = context.getApplicationContext();
        mName = name;
    }

    public void report(String message, Throwable cause, IntegrityReport.Extra extra) {
        upload(new IntegrityReport(mName + ": " + message, cause), extra.getLines());
    }

    public void report(String message, IntegrityReport.Extra extra) {
        upload(new IntegrityReport(mName + ": " + message), extra.getLines());
    }

    private void upload(IntegrityReport report, Iterable<String> lines) {
        HockeyappAssertReportParams params = new HockeyappAssertReportParams(mContext,
                mContext.getString(R.string.hockeyapp_app_key), report, lines);
        new HockeyAppCrashUploadCommand(mContext, params).execute(RequestArbiter.from(mContext));
    }
}
