/*
 * Sends a ThreadPostBaseParams request to the threads restore endpoint. ThreadPostCommand supplies
 * all request building and reply handling; this class only sets the URL path and the log tag
 * through its annotations.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Puts threads back into the folders they were moved out of.
 */
@UrlPath(segments = {"api", "v1", "m", "threads", "restore"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "RestoreThread", logLevel = Level.D)
public class RestoreThreadCommand extends ThreadPostCommand<ThreadPostBaseParams> {

    public RestoreThreadCommand(Context context, ThreadPostBaseParams params) {
        super(context, params);
    }
}
