/*
 * Turns a numeric sign-in error code into a user-facing string from the app's resources. Most
 * codes map to one fixed string. Two codes put the user's email into the text. One code picks its
 * text from the mail service resolved from the email. Any code not listed gets the same generic
 * internal-error text as 709.
 */
package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.authlib.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Helper class for parsing error codes in responses to sign-in request
 */
@LogConfig(logLevel = Level.V, logTag = "AuthErrors")
public class AuthErrors {

    private static final Log log = Log.getLog(AuthErrors.class);

    /**
     * Extracts error message for displayed to user by error code
     *
     * @param context   app context
     * @param email     user email
     * @param errorCode error code
     * @return error message
     */
    public static String getErrorMessage(Context context, String email, int errorCode) {
        // Being final, message must be assigned exactly once on every path, so a case that forgot
        // to set it would not compile.
        final String message;
        switch (errorCode) {
            // The first group uses HTTP status numbers; the 7xx and 8xx codes below are the
            // service's own.
            case 400:
                message = context.getString(R.string.error_bad_request);
                break;
            case 403:
                message = context.getString(R.string.error_access_denied);
                break;
            case 404:
                message = context.getString(R.string.error_not_found);
                break;
            case 429:
                message = context.getString(R.string.error_too_many_requests);
                break;
            case 449:
                message = context.getString(R.string.error_bad_captcha);
                break;
            case 500:
                message = context.getString(R.string.error_internal_server);
                break;
            case 503:
                message = context.getString(R.string.error_service_unavailable);
                break;
            case 705:
                message = context.getString(R.string.error_forgot_password);
                break;
            case 707:
                message = context.getString(R.string.error_try_again_not_available);
                break;
            case 708:
                message = context.getString(R.string.error_try_again_age);
                break;
            case 709:
                message = context.getString(R.string.error_internal);
                break;
            case 712:
                // This string takes the email as a format argument, so its resource must contain a
                // placeholder for it; 805 works the same way.
                message = context.getString(R.string.error_account_expired, email);
                break;
            case 713:
                message = context.getString(R.string.error_wrong_password);
                break;
            case 718:
                message = context.getString(R.string.error_too_many_challenges);
                break;
            case 803:
                message = context.getString(R.string.error_bad_email);
                break;
            case 804:
                message = context.getString(R.string.error_missing_id);
                break;
            case 805:
                message = context.getString(R.string.error_no_such_account, email);
                break;
            // Case order does not matter in a switch; 706 gets its text from the service resolved
            // from the email, so the wording differs by provider.
            case 706:
                final EmailServiceResources.MailServiceResources resources = EmailServiceResources.MailServiceResources.fromAccount(email);
                message = context.getString(resources.getInvalidLoginTextId());
                break;
            // Any unlisted code, e.g. 401, falls back to the same text as 709.
            default:
                message = context.getString(R.string.error_internal);
        }
        return message;
    }

}
