/*
 * Posts this device's name to the push unsubscribe endpoint and returns the server's reply text as
 * the result. Params reads the name from DeviceInfo when it is built, and the @Param annotation
 * sends it as the POST field "device" next to whatever BaseParams contributes.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Takes an account's pushes off this device (named by its device name) when the account is
 * removed from the app.
 */
@UrlPath(segments = {"api", "v1", "push", "unsubscribe"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "RemovePushSettingsCmd", logLevel = Level.D)
public class RemovePushSettingsCmd extends PostServerRequest<RemovePushSettingsCmd.Params, Object> {

    public RemovePushSettingsCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) {
        // The reply body is not parsed, so callers get its raw text whatever it contains.
        return response.getText();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "device")
        private final String mDevice;

        public Params(MailboxContext mailboxContext, DeviceInfo deviceInfo) {
            super(mailboxContext);
            // The name is read only here, so renaming the device after the params are built does
            // not change this request.
            mDevice = deviceInfo.getName();
        }
    }
}
