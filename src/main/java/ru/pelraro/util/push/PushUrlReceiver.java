/*
 * Handles a broadcast that carries a push URL. When the action matches the configured string
 * resource and the URL extra is present, it may first send a click analytics event, then keeps the
 * broadcast alive with goAsync and hands the URL to AwaitCommand through the RequestArbiter.
 * AwaitCommand resolves the URL with the located ResolverProvider, waiting up to 8 seconds, copies
 * any forwarded extras into an IntentBuilder and lets the resolve result apply itself to that
 * builder. The pending broadcast is finished after resolution, whether it succeeded or threw.
 */
package ru.pelraro.util.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.resolver.intents.IntentBuilder;
import ru.pelraro.mailapp.resolver.ResolveResult;
import ru.pelraro.mailapp.resolver.ResolverProvider;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

public class PushUrlReceiver extends BroadcastReceiver {

    public static final String EXTRA_PUSH_URL = "push_url";
    public static final String EXTRA_INTENT_EXTRAS = "intent_extras";
    public static final String EXTRA_PUSH_MESSAGE_TYPE = "push_message_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with another action, or without the URL extra, are dropped without analytics
        // or navigation.
        if (context.getString(com.my.mail.R.string.action_open_push_url).equals(intent.getAction())) {
            String pushUrl = intent.getStringExtra(EXTRA_PUSH_URL);
            if (pushUrl != null) {
                if (intent.hasExtra(EXTRA_PUSH_MESSAGE_TYPE)) {
                    sendPushMessageAnalytics(context, intent.getStringExtra(EXTRA_PUSH_MESSAGE_TYPE));
                }
                // goAsync has to be called inside onReceive; the returned PendingResult keeps the
                // broadcast open until AwaitCommand calls finish on it.
                new AwaitCommand(context, goAsync(), pushUrl, intent.getBundleExtra(EXTRA_INTENT_EXTRAS))
                        .execute(RequestArbiter.from(context));
            }
        }
    }

    @Analytics
    private void sendPushMessageAnalytics(Context context, String messageType) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("click"));
        params.put("type", String.valueOf(messageType));
        // The parameter map is built in every case, but the event is skipped when the context
        // implements AnalyticsExempt.
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("PushReceived_Action", params);
        }
    }

    @LogConfig(logTag = "PromoPushUrlReceiverAwaitCommand")
    private static class AwaitCommand extends Command<String, Void> {

        @NonNull
        private final Context mContext;

        @NonNull
        private final BroadcastReceiver.PendingResult mPendingResult;

        @Nullable
        private final Bundle mIntentExtras;

        private static final Log LOG = Log.getLog(AwaitCommand.class);

        AwaitCommand(@NonNull Context context, @NonNull BroadcastReceiver.PendingResult pendingResult, @NonNull String pushUrl, @Nullable Bundle intentExtras) {
            super(pushUrl);
            mPendingResult = pendingResult;
            mContext = context;
            mIntentExtras = intentExtras;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getCommandGroupExecutor();
        }

        @Nullable
        @Override
        protected Void onExecute(CommandContext commandContext) {
            try {
                // get blocks this executor thread for at most 8 seconds; a timeout or a failed
                // resolution throws, lands in the catch below and leaves navigation undone.
                ResolveResult result = Locator.from(mContext).locate(ResolverProvider.class)
                        .resolve(getParams()).get(8, TimeUnit.SECONDS);
                IntentBuilder intentBuilder = new IntentBuilder(mContext);
                // Extras are copied into the builder before apply, so whatever the result builds
                // already carries them.
                if (mIntentExtras != null) {
                    intentBuilder.getExtras().putAll(mIntentExtras);
                }
                result.apply(intentBuilder);
            } catch (Exception e) {
                LOG.e("Exception while awaiting navigator trying to find the path", e);
            }
            // Placed after the try so it runs on both success and a caught exception; without it
            // the broadcast would stay pending.
            mPendingResult.finish();
            return null;
        }
    }
}
