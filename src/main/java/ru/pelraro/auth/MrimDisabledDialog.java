/*
 * Builds an alert dialog whose body shows the user's email address in a highlight color and whose
 * single positive button opens an unblock page. create inflates the body through buildMessageView,
 * which gets its text from buildHighlightedText, and attaches an UnblockClickListener holding the
 * same context and email. On click, the listener formats the page address and opens it with an
 * ACTION_VIEW intent when it is not empty. It then logs a "MrimDisabled_Action" event unless the
 * context is an AnalyticsExempt.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;
import ru.pelraro.uikit.view.FontTextView;

public class MrimDisabledDialog {

    public static DialogBuilderFactory create(Context context, String email) {
        return new DialogBuilderFactory.AlertBuilder(context)
                .setIcon(0)
                .setView(buildMessageView(context, email))
                .setPositiveButton(context.getString(R.string.mrim_disabled_unblock_button), new UnblockClickListener(context, email))
                .create();
    }

    private static View buildMessageView(Context context, String email) {
        // Inflated with no parent, because the dialog builder hosts the view rather than a
        // container.
        View root = LayoutInflater.from(context).inflate(R.layout.mrim_disabled_dialog, null);

        FontTextView message = (FontTextView) root.findViewById(R.id.mrim_disabled_message);
        message.setFontEnabled(true);
        message.setText(buildHighlightedText(context, email));

        return root;
    }

    private static Spannable buildHighlightedText(Context context, String email) {
        String message = context.getString(R.string.mrim_disabled_message_text, email);
        Spannable highlightedMessage = new SpannableString(message);

        int emailStartIndex = message.indexOf(email);
        highlightedMessage.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.mrim_disabled_text_colot)),
                emailStartIndex,
                emailStartIndex + email.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return highlightedMessage;
    }

    private static class UnblockClickListener implements DialogInterface.OnClickListener {
        private final Context context;
        private final String email;

        private UnblockClickListener(Context context, String email) {
            this.context = context;
            this.email = email;
        }

        @Analytics
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The page address is formatted from the email and the locale's string form, such as
            // "ru_RU". An empty result skips opening a browser, but the analytics event below is
            // still logged.
            String unlockUrl = getContext().getString(R.string.mrim_disabled_unblock_url, email, String.valueOf(getContext().getResources().getConfiguration().locale));
            if (!TextUtils.isEmpty(unlockUrl)) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(unlockUrl));
                getContext().startActivity(myIntent);
            }
            Context analyticsContext = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("Unblock"));
            if (!(analyticsContext instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(analyticsContext).logEvent("MrimDisabled_Action", params);
            }
        }

        private Context getContext() {
            return context;
        }
    }
}
