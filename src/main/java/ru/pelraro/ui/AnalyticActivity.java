/*
 * Base activity that protects against a launch intent whose extras cannot be deserialized, and
 * routes activity results through RequestCode values instead of raw ints. A bad intent is found in
 * onCreate and replaced with a reduced copy before subclasses read it. startActivityForRequest and
 * the final onActivityResult form a pair: the code sent is action.id(), and the code received is
 * turned back through RequestCode.from before onRequestResult sees it.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.InvalidClassException;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base activity that reports {@link #onStart()} and {@link #onStop()} to {@link AnalyticsManager}.
 */
@LogConfig(logLevel = Level.V,
        logTag = "AnalyticActivity")
public abstract class AnalyticActivity extends AppCompatActivity {

    private static final Log log = Log.getLog(AnalyticActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate()");
        sanitizeIntent(getIntent());
    }

    /**
     * Only a RuntimeException caused by InvalidClassException is absorbed, and other failures are
     * rethrown. The replacement intent keeps only the action, flags and categories, so all extras
     * and the data URI are lost.
     */
    protected void sanitizeIntent(Intent intent) {
        try {
            // touching the extras unparcels them, so an undeserializable extra fails here
            if (intent.getExtras() != null) {
                intent.getExtras().keySet();
            }
        } catch (RuntimeException e) {
            if (e.getCause() instanceof InvalidClassException) {
                setIntent(copyIntent(intent));
            } else {
                throw e;
            }
        }
    }

    private Intent copyIntent(Intent source) {
        Intent intent = new Intent();
        intent.setAction(source.getAction());
        intent.setFlags(source.getFlags());
        if (source.getCategories() != null) {
            for (String category : source.getCategories()) {
                intent.addCategory(category);
            }
        }
        return intent;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The start is reported after super.onStart(), and the stop in onStop is reported before
        // super.onStop(), so analytics sees the activity only while it is fully started.
        AnalyticsManager.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        AnalyticsManager.onActivityStop(this);
        super.onStop();
    }

    public void applyOrientationSetting() {
        setRequestedOrientation(BaseSettingsActivity.getScreenOrientation(this));
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final RequestCode code = RequestCode.from(requestCode);
        onRequestResult(code, resultCode, data);
    }

    /**
     * The default does nothing, so results are ignored unless a subclass overrides this.
     */
    protected void onRequestResult(RequestCode code, int resultCode, Intent data) {
    }

    public void startActivityForRequest(Intent intent, RequestCode action) {
        startActivityForResult(intent, action.id());
    }

}
