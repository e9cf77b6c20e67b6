/*
 * Requests payment phone info for one phone_id under TORNADO_MPOP authorization and reads the
 * operator name from the JSON reply. The parsed CommandStatus.OK produced by onPostExecuteRequest
 * is later read back in onDone through getOkData. onDone stores it as account user data for the
 * current profile's login. The AccountStore used for that write is obtained once, in the
 * constructor.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@Authorization(type = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@UrlPath(pathSegments = {"api", "v1", "payment", "phone", "info"})
@LogConfig(logTag = "GetUserVerifiedPhoneOperator", logLevel = Level.D)
public class GetUserVerifiedPhoneOperator extends MailBaseCommand<GetUserVerifiedPhoneOperator.Params, CommandStatus<String>> {

    // Taken from the application context at construction and used only by onDone to persist the
    // operator.
    private final AccountStore authenticator;

    @Override
    @NonNull
    protected CommandStatus<String> onPostExecuteRequest(final Response response) throws PostExecuteException {
        return parseOperator(response);
    }

    public GetUserVerifiedPhoneOperator(Context context, Params params) {
        // Delegates with a null callback.
        this(context, params, null);
    }

    public GetUserVerifiedPhoneOperator(Context context, Params params, CommandCallback<Params, CommandStatus<String>> delegate) {
        super(context, params, delegate);
        this.authenticator = Authenticator.getAccountStore(context.getApplicationContext());
    }

    @NonNull
    protected CommandStatus<String> parseOperator(Response response) throws PostExecuteException {
        // A reply such as {"body":{"operator":"X"}} yields OK("X"); if body or operator is
        // missing, the JSONException becomes a PostExecuteException.
        try {
            JSONObject json = new JSONObject(response.getText());
            JSONObject body = json.getJSONObject("body");
            String operator = body.getString("operator");
            return new CommandStatus.OK<>(operator);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }


    @Override
    protected void onDone() {
        super.onDone();
        // Writes only after a successful, uncancelled run, so a failed or cancelled request leaves
        // any earlier stored operator untouched.
        if (statusOK() && !isCancelled()) {
            // The account is identified by the profile login plus a fixed account type string.
            Account account = new Account(getMailboxContext().getProfile().getLogin(), "com.my.mail");
            authenticator.setUserData(account, "account_verified_phone_operator", getOkData().getData());
        }

    }

    public static class Params extends BaseParams {

        private static final String PARAM_PHONE_ID = "phone_id";

        @Param(method = HttpMethod.GET, name = PARAM_PHONE_ID)
        private final String mPhoneId;

        public Params(MailboxContext context, String phoneId) {
            super(context);
            mPhoneId = phoneId;
        }

        @Override
        protected boolean needAppendEmail() {
            return true;
        }

        /**
         * Two Params are equal only if the base fields match and their phone ids match; two null
         * ids count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Null-safe comparison: true when both ids are null or when equals holds.
            return !(mPhoneId != null ? !mPhoneId.equals(params.mPhoneId) : params.mPhoneId != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Mirrors equals: the base hash times 31 plus the id's hash, with 0 for a null id.
            result = 31 * result + (mPhoneId != null ? mPhoneId.hashCode() : 0);
            return result;
        }
    }

}
