/*
 * Wraps an HttpsAuthorizeLoginCommand built from a login, token id and captcha text, and after
 * that command runs it saves the second-step URL from a successful result through
 * MailSecondStepFragment.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.text.TextUtils;

import javax.annotation.Nullable;

import ru.pelraro.auth.webview.MailSecondStepFragment;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "HttpsAuthorizeLoginRequest")
public class HttpsAuthorizeLoginRequest extends AuthCommandWrapper<HttpsAuthorizeLoginCommand> {

    private static final Log log = Log.getLog(HttpsAuthorizeLoginRequest.class);

    public HttpsAuthorizeLoginRequest(Context context, CommandCallback callback, String login, String tokenGuid, String captchaText) {
        super(context, new HttpsAuthorizeLoginCommand(context, new HttpsAuthorizeLoginCommand.Params(login, tokenGuid, captchaText), callback));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // Only the login command's result is inspected; any other command's result passes through
        // unchanged.
        if (command instanceof HttpsAuthorizeLoginCommand) {
            if (result instanceof CommandStatus.OK) {
                // The cast expects an OK result of this command to carry
                // HttpsAuthorizeLoginCommand.Result data.
                String url = ((HttpsAuthorizeLoginCommand.Result) (((CommandStatus.OK<?>) result)).getData()).getSecondStepUrl();
                // A null or empty URL leaves any previously saved URL untouched.
                if (!TextUtils.isEmpty(url)) {
                    MailSecondStepFragment.saveSecondStepUrl(getAppContext(), url);
                }
            }
        }
        return result;
    }
}
