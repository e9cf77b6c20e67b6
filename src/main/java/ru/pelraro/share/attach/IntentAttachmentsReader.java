package ru.pelraro.share.attach;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.handlers.IntentParametersHandler;

/**
 * Reads the files another app returns to the compose screen's "attach" request: one uri in the
 * intent's data, or several in its clip data when the user picked more than one.
 */
public class IntentAttachmentsReader {

    private final IntentParametersHandler mHandler;

    private IntentAttachmentsReader(Context context) {
        mHandler = IntentParametersHandler.from(context);
    }

    public static IntentAttachmentsReader from(Context context) {
        return new IntentAttachmentsReader(context);
    }

    /**
     * Null when nothing in the intent could be read.
     */
    @Nullable
    public NewMailParameters read(Intent data) {
        ClipData clipData = data.getClipData();
        if (clipData == null || clipData.getItemCount() < 2) {
            return mHandler.parseIntent(data);
        }
        ArrayList<MailAttacheEntry> attachments = new ArrayList<>();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            Intent single = new Intent(data.getAction()).setDataAndType(clipData.getItemAt(i).getUri(), data.getType());
            NewMailParameters parameters = mHandler.parseIntent(single);
            if (parameters != null) {
                attachments.addAll(parameters.getAttachments());
            }
        }
        return attachments.isEmpty() ? null : new NewMailParameters.Builder().addAttachments(attachments).build();
    }
}
