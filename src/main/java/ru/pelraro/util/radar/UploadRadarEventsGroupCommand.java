/*
 * Composite command that first runs the storage's load command, then splits the loaded events by
 * account and queues one upload command per account. Each upload result is checked. The
 * composite's own result is ERROR if any upload was not OK, and OK otherwise, including when
 * nothing was loaded.
 */
package ru.pelraro.util.radar;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.util.log.Log;

public class UploadRadarEventsGroupCommand extends CompositeCommand {

    private static final Log log = Log.getLog(UploadRadarEventsGroupCommand.class);

    private final Command<?, Collection<RadarEvent>> logsCommand;
    private boolean hasFailures;
    private Context context;

    public UploadRadarEventsGroupCommand(Context context, RadarEventStorage eventStorage) {
        super();
        this.context = context;
        this.logsCommand = eventStorage.loadEvents();
        addCommand(logsCommand);
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext context) {
        R result = super.onExecuteCommand(command, context);
        // The identity comparison picks out the load command among the children; its result feeds
        // the grouping.
        if (command == logsCommand) {
            final Map<String, Collection<RadarEvent>> groups = groupByAccount(logsCommand.getResult());
            if (!groups.isEmpty()) {
                addUploadCommands(groups);
            }
        } else if (command instanceof UploadRadarEventsCommand && !CommandStatusUtils.statusOK(result)) {
            hasFailures = true;
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        // hasFailures is only ever set, never reset, so one failed upload makes the whole run
        // ERROR.
        setResult(hasFailures ? new CommandStatus.ERROR<>() : new CommandStatus.OK<>());
    }

    private void addUploadCommands(Map<String, Collection<RadarEvent>> groups) {
        for (Map.Entry<String, Collection<RadarEvent>> items : groups.entrySet()) {
            UploadRadarEventsCommand command = new UploadRadarEventsCommand(context,
                    new UploadRadarEventsCommand.Params(items.getKey(), items.getValue()));
            log.d("added command for logs upload");
            addCommand(command);
        }
    }

    /**
     * Groups by getAccount as the map key; HashMap allows a null key, so events without an account
     * form their own group. Example: [a(x), b(y), c(x)] gives {x: [a, c], y: [b]}, which means two
     * uploads.
     */
    private Map<String, Collection<RadarEvent>> groupByAccount(Collection<RadarEvent> events) {
        HashMap<String, Collection<RadarEvent>> files = new HashMap<>();
        for (RadarEvent event : events) {
            Collection<RadarEvent> collection = files.get(event.getAccount());
            if (collection == null) {
                collection = new ArrayList<>();
                files.put(event.getAccount(), collection);
            }
            collection.add(event);
        }
        return files;
    }
}
