/*
 * Works out which configured distributor the device belongs to by testing system properties
 * against each distributor's variable rules. The constructor filters the configured distributors
 * and, if any remain, queues a GetSystemPropertiesCommand over them. When that step finishes, the
 * matched properties are checked against each distributor in configuration order. The first
 * distributor whose variables were all matched becomes an OK result holding its name. With no
 * distributors left after filtering, the result is NOT_EXECUTED and nothing is queued; with no
 * full match, the result is an ERROR wrapping NoSuchElementException.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.GetSystemPropertiesCommand.DistributorVariableMatch;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.Distributor;
import ru.pelraro.mailbox.content.DistributorPredicate;

public class DistributorSelectCommand extends CompositeCommand {

    private final static DistributorPredicate DISTRIBUTOR_FILTER = new DistributorPredicate();
    private final MailApplication application;
    /**
     * Filtered distributors in configuration order; this order decides which distributor wins when
     * several match fully.
     */
    private final List<Distributor> distributors;

    public DistributorSelectCommand(Context context) {
        application = (MailApplication) context.getApplicationContext();
        ConfigurationProvider2 configProvider = ConfigurationProvider2.from(application);

        distributors = filterDistributors(configProvider.getConfiguration().getAllDistributors());

        if (distributors.isEmpty()) {
            setResult(new CommandStatus.NOT_EXECUTED<>());
        } else {
            addCommand(new GetSystemPropertiesCommand(distributors));
        }
    }

    private List<Distributor> filterDistributors(List<Distributor> stockDistributors) {
        // The list is copied first because CollectionUtils.filter removes non-matching elements in
        // place, so the list returned by the configuration is left unchanged.
        List<Distributor> distributors = new ArrayList<>(stockDistributors);
        CollectionUtils.filter(distributors, DISTRIBUTOR_FILTER);
        return distributors;
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> cmd, CommandContext executor) {
        // The parent runs the sub-command first. Only the system-properties step is inspected
        // here, and a non-OK status from it is passed through unchanged as this command's result.
        final R result = super.onExecuteCommand(cmd, executor);
        if (cmd instanceof GetSystemPropertiesCommand) {
            if (CommandStatusUtils.statusOK(result)) {
                // The OK data is the sorted match list built by GetSystemPropertiesCommand; this
                // cast is unchecked.
                List<DistributorVariableMatch> found = (List<DistributorVariableMatch>) ((CommandStatus) result).getData();
                final String distributorName = findFirstMatch(found);
                setResult(distributorName == null ? new CommandStatus.ERROR<String>(new NoSuchElementException()) : new CommandStatus.OK<>(distributorName));
            } else {
                setResult(result);
            }
        }
        return result;
    }

    @Nullable
    private String findFirstMatch(List<DistributorVariableMatch> found) {
        // Takes the distributor name from the first element of the first fully matched list, which
        // is the distributor that list was built for.
        final List<DistributorVariableMatch> requiredVariables = findContainedVariables(found);
        if (requiredVariables != null) {
            for (DistributorVariableMatch variable : requiredVariables) {
                return variable.getDistributorName();
            }
        }

        return null;
    }

    @Nullable
    private List<DistributorVariableMatch> findContainedVariables(List<DistributorVariableMatch> all) {
        List<DistributorVariableMatch> required;
        // Distributors are checked in order. containsAll works because
        // DistributorVariableMatch.equals compares only distributor name and variable, so
        // templates built with a null pair equal the matches read from the properties.
        for (Distributor d : distributors) {
            required = variablesOf(d);
            if (all.containsAll(required)) {
                return required;
            }
        }

        return null;
    }

    /**
     * Builds one match template per variable, with no property pair, to serve as the lookup key
     * for containsAll.
     */
    private List<DistributorVariableMatch> variablesOf(Distributor d) {
        final List<DistributorVariableMatch> items = new ArrayList<>();
        for (Distributor.Variable v : d.getVariablies()) {
            items.add(new DistributorVariableMatch(null, d.getName(), v));
        }

        return items;
    }
}
