/*
 * Sends each account's push settings as its own request and folds the per-account answers into one
 * result. The constructor queues one Request per profile, all built from the same
 * MultiAccountSettings. onExecuteCommand sorts each answer as it arrives: it collects refused
 * sessions, queues a database save of the returned group filters on success, and remembers the
 * first other failure. onExecutionComplete then picks the group's result from that state. A
 * failure other than a refused session outranks the refused sessions, so NO_AUTH_MULTIPLE comes
 * back only when no Request failed in another way.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.SavePushGroupFiltersDbCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * Sends the push settings to the server for each account (one request per account, on its own
 * session). The result is OK when every account took them, NO_AUTH_MULTIPLE with the refused
 * accounts when some sessions were refused, and otherwise the first failure.
 */
public class ComponentFactory extends CompositeCommand {

    /**
     * One entry per refused account, in the order the answers came.
     */
    private final List<AuthFailureInfo> mAuthFailures = new ArrayList<>();
    private CommandStatus<?> mFailure;
    private final Context mContext;

    public ComponentFactory(Context context, MultiAccountSettings settings) {
        mContext = context;
        for (MailboxProfile profile : settings.getProfiles()) {
            // Each profile gets its own BaseMailboxContext, so each request runs on that account's
            // session; with no profiles nothing is queued and the result is OK.
            addCommand(new Request(context, new Request.Params(new BaseMailboxContext(profile), settings)));
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // Checked for every command, including the queued database saves, before the Request-only
        // branches below.
        if (result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.BAD_SESSION) {
            AuthFailureInfo info = result instanceof CommandStatus.NO_AUTH
                    ? ((CommandStatus.NO_AUTH<?>) result).getAuthFailureInfo() : ((CommandStatus.BAD_SESSION<?>) result).getAuthFailureInfo();
            // The status's own failure info is used; when it has none, the refused Request
            // supplies its own.
            mAuthFailures.add(info != null ? info : ((Request) command).getNoAuthInfo());
        } else if (command instanceof Request && NetworkCommand.statusOK(result)) {
            // the group filters as the server now holds them
            addCommand(new SavePushGroupFiltersDbCommand(mContext, (List<PushFilter>) ((CommandStatus<?>) result).getData()));
        } else if (command instanceof Request && !NetworkCommand.statusOK(result) && mFailure == null) {
            // A failure that is not a CommandStatus is still recorded, as a plain ERROR, so the
            // group cannot end OK.
            mFailure = result instanceof CommandStatus ? (CommandStatus<?>) result : new CommandStatus.ERROR<Object>();
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        // Order of precedence: the first ordinary failure, then the collected refused accounts,
        // then OK.
        if (mFailure != null) {
            setResult(mFailure);
        } else if (!mAuthFailures.isEmpty()) {
            setResult(new CommandStatus.NO_AUTH_MULTIPLE<List<AuthFailureInfo>>(mAuthFailures));
        } else {
            setResult(new CommandStatus.OK<Object>());
        }
    }

    /**
     * The push settings of one account: the device's push token, whether notifications are on,
     * each notification group on or off, and the senders switched off.
     */
    @UrlPath(segments = {"api", "v1", "push", "settings"})
    @ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
    @LogConfig(logTag = "PushSettingsRequest", logLevel = Level.D)
    static class Request extends PostServerRequest<Request.Params, Object> {

        Request(Context context, Params params) {
            super(context, params);
        }

        /**
         * The server answers with the settings it holds; its "groups" are the group filters, each
         * with the server's id, its type key and its state.
         */
        @Override
        protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
            List<PushFilter> groups = new ArrayList<>();
            try {
                JSONObject body = new JSONObject(response.getText()).optJSONObject("body");
                // A reply without a body or without groups yields an empty list rather than an
                // error.
                JSONArray list = body == null ? null : body.optJSONArray("groups");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject group = list.getJSONObject(i);
                    // A group's id, type and state are required, and its name is left null; any
                    // JSONException or IllegalArgumentException while reading one fails the whole
                    // reply, so no partial list is returned.
                    groups.add(new PushFilter(group.getLong("id"), PushFilter.Type.fromKey(group.getString("type")),
                            null, group.getBoolean("state")));
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new PostExecuteException(e);
            }
            return groups;
        }

        static class Params extends BaseParams {

            @Param(method = HttpMethod.POST, name = "push_token")
            private final String mPushToken;
            @Param(method = HttpMethod.POST, name = "enabled")
            private final boolean mEnabled;
            @Param(method = HttpMethod.POST, name = "filters", type = Param.Type.COLLECTION)
            private final List<String> mFilters = new ArrayList<>();
            @Param(method = HttpMethod.POST, name = "disabled_senders", type = Param.Type.COLLECTION)
            private final List<String> mDisabledSenders = new ArrayList<>();

            Params(BaseMailboxContext mailboxContext, MultiAccountSettings settings) {
                super(mailboxContext);
                mPushToken = settings.getPushToken();
                // The server takes an on switch, so muting all accounts sends enabled=false.
                mEnabled = !settings.isMuteAll();
                FilterAccessor filters = settings.getFilters();
                for (PushFilter.Type type : PushFilter.Type.values()) {
                    // One entry per type, with the type's key and its group state joined by a
                    // colon: a type whose key is K and whose group filter is off sends "K:false".
                    mFilters.add(type.getKey() + ":" + filters.getGroupFilter(type).getState());
                    // Senders from every type go into one flat list by name, so a sender switched
                    // off under two types is listed twice.
                    for (PushFilter sender : filters.get(type)) {
                        if (!sender.getState()) {
                            mDisabledSenders.add(sender.getName());
                        }
                    }
                }
            }
        }
    }
}
