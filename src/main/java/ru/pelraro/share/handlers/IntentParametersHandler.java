package ru.pelraro.share.handlers;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.Sharer;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads an intent shared into the app (or returned by a picker) into {@link NewMailParameters}:
 * the first handler that takes the intent reads its attachments (streams in the extras, a file
 * uri, or a content uri), and its text, subject and recipients fill the message.
 */
@LogConfig(logLevel = Level.D, logTag = "IntentParametersHandler")
public class IntentParametersHandler implements Sharer {

    private static final Log LOG = Log.getLog(IntentParametersHandler.class);

    private final Context mContext;

    private IntentParametersHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    public static IntentParametersHandler from(Context context) {
        return new IntentParametersHandler(context);
    }

    /**
     * Null when no handler takes the intent, or when reading it failed.
     */
    @Nullable
    @Override
    public NewMailParameters parseIntent(Intent intent) {
        final NewMailParameters.Builder builder = new NewMailParameters.Builder();
        final boolean[] failed = new boolean[1];
        NewMailParameters.Listener listener = new NewMailParameters.Listener() {
            @Override
            public void setAttachments(ArrayList<MailAttacheEntry> attachments) {
                builder.addAttachments(attachments);
            }

            @Override
            public void setError(Exception e) {
                LOG.w("Cannot read the shared intent", e);
                failed[0] = true;
            }
        };
        for (BaseIntentHandler handler : createHandlers(listener)) {
            if (handler.handle(intent)) {
                if (intent.getExtras() != null) {
                    builder.setBody(BaseIntentHandler.getText(intent));
                    builder.setSubject(BaseIntentHandler.getSubject(intent));
                    builder.setRecipients(intent.getStringArrayExtra(Intent.EXTRA_EMAIL),
                            intent.getStringArrayExtra(Intent.EXTRA_CC), intent.getStringArrayExtra(Intent.EXTRA_BCC));
                }
                return failed[0] ? null : builder.build();
            }
        }
        return null;
    }

    private List<BaseIntentHandler> createHandlers(NewMailParameters.Listener listener) {
        return Arrays.<BaseIntentHandler>asList(new StreamHandler(listener, mContext),
                new FileHandler(listener, mContext), new CursorHandler(listener, mContext));
    }
}
