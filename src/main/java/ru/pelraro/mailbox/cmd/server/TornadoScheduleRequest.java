/*
 * Send request posted to api/v1/messages/schedule under the TORNADO_MPOP API binding. All sending
 * behaviour comes from TornadoSendRequest; this class only sets the path, flag and logging tag.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@RequestPath(segments = {"api", "v1", "messages", "schedule"})
@RequestFlag
@ApiBinding(name = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logLevel = Level.D, logTag = "TornadoScheduleRequest")
public class TornadoScheduleRequest extends TornadoSendRequest {

    // Public callers get no callback handler.
    public TornadoScheduleRequest(Context context, TornadoSendParams params) {
        this(context, params, null);
    }

    TornadoScheduleRequest(Context context, TornadoSendParams params, CommandCallback handler) {
        super(context, params, handler);
    }
}
