/*
 * Adds nothing of its own beyond ThreadPostCommand. The annotations set the threads/remove URL
 * path, the protocol with its API factory, and the debug log tag.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"api", "v1", "m", "threads", "remove"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "RemoveThread", logLevel = Level.D)
public class RemoveThreadCmd extends ThreadPostCommand<ThreadPostBaseParams> {

    public RemoveThreadCmd(Context context,
                           ThreadPostBaseParams params) {
        super(context, params);
    }
}
