/*
 * A preview load whose session setup is empty, so its requests carry no session. Both constructors
 * pass straight through, one of them also taking an OutputStream.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.OutputStream;
import java.net.URLConnection;

public class PreviewLoadCommand extends LoadPreviewCommand {

    public PreviewLoadCommand(Context context, Params params) {
        super(context, params);
    }

    public PreviewLoadCommand(OutputStream outputStream, Context context, Params params) {
        super(outputStream, context, params);
    }

    @Override
    protected void setUpSession(URLConnection urlConnection) throws BadSessionException {
        // no op
    }
}
