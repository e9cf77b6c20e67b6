/*
 * Template for share-intent handlers. handle stores the intent, asks the subclass whether it
 * matches, and runs process only on a match. process reads the stored intent through getIntent and
 * reports to the shared NewMailParameters.Listener. Static helpers read text, subject and
 * recipients from the intent's extras.
 */
package ru.pelraro.share.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.IntentHandler;
import ru.pelraro.share.NewMailParameters;

abstract class BaseIntentHandler implements IntentHandler {
    protected final NewMailParameters.Listener params;
    protected final Context context;

    protected BaseIntentHandler(NewMailParameters.Listener params, Context context) {
        this.params = params;
        this.context = context;
    }

    abstract boolean matches(Intent intent);

    abstract void process();

    @Override
    public boolean handle(Intent intent) {
        // The intent is stored before matches runs, so getIntent already works inside matches and
        // process. It is overwritten on every call, including calls that return false.
        this.intent = intent;
        if (matches(intent)) {
            process();
            return true;
        }
        return false;
    }

    public Intent getIntent() {
        return intent;
    }

    private Intent intent;

    public static CharSequence getText(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras.getCharSequence(Intent.EXTRA_TEXT);
    }

    /**
     * EXTRA_SUBJECT wins over EXTRA_TITLE. The result is null when there are no extras or neither
     * key is present.
     */
    public static CharSequence getSubject(Intent intent) {
        CharSequence subject = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                subject = extras.getCharSequence(Intent.EXTRA_SUBJECT);
            } else if (extras.containsKey(Intent.EXTRA_TITLE)) {
                subject = extras.getCharSequence(Intent.EXTRA_TITLE);
            }
        }
        return subject;
    }

    protected static String[] getEmailAddresses(Intent intent) {
        return intent.getExtras().getStringArray(Intent.EXTRA_EMAIL);
    }
}
