package ru.pelraro.share.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
     * Null when the intent holds neither attachments a handler takes nor text, or when reading it
     * failed. The shared text, subject and recipients fill the message beside the attachments; a
     * share with no text starts an empty body.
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
        boolean handled = false;
        for (BaseIntentHandler handler : createHandlers(listener)) {
            if (handler.handle(intent)) {
                handled = true;
                break;
            }
        }
        Bundle extras = intent.getExtras();
        boolean hasText = extras != null && (extras.containsKey(Intent.EXTRA_TEXT)
                || extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_EMAIL));
        if (failed[0] || !handled && !hasText) {
            return null;
        }
        CharSequence text = extras == null ? null : BaseIntentHandler.getText(intent);
        builder.setBody(text == null ? "" : text);
        if (extras != null) {
            builder.setSubject(BaseIntentHandler.getSubject(intent));
            builder.setRecipients(intent.getStringArrayExtra(Intent.EXTRA_EMAIL),
                    intent.getStringArrayExtra(Intent.EXTRA_CC), intent.getStringArrayExtra(Intent.EXTRA_BCC));
        }
        return builder.build();
    }

    private List<BaseIntentHandler> createHandlers(NewMailParameters.Listener listener) {
        // The text is read here, so the stream handler takes streams shared beside a text too.
        StreamHandler streams = new StreamHandler(listener, mContext) {
            @Override
            protected boolean shouldSkipText() {
                return true;
            }
        };
        return Arrays.<BaseIntentHandler>asList(streams,
                new FileHandler(listener, mContext), new CursorHandler(listener, mContext));
    }
}
