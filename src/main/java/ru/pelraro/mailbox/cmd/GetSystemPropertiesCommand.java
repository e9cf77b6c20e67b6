/*
 * Reads the device's system properties by running the getprop binary and reports which distributor
 * variables they satisfy. readProperties parses each output line into a key/value pair. It keeps a
 * match for every distributor variable whose name equals the key and whose regular expression is
 * found in the value, and returns the matches sorted by variable. executeStatus wraps that list in
 * an OK status, or an ERROR when the list is empty or reading failed. The work is sent to the
 * single FILE_IO executor.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.content.Distributor;
import ru.pelraro.mailbox.content.KeyValuePair;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetSystemPropertiesCommand")
public class GetSystemPropertiesCommand extends Command {

    private static final Log LOG = Log.getLog(GetSystemPropertiesCommand.class);
    /**
     * Distributors whose variables are tested; the reference is stored as given, without copying.
     */
    private final List<Distributor> distributors;

    @Nullable
    @Override
    protected Object onExecute(CommandContext contextExecutor) {
        return executeStatus(contextExecutor);
    }

    public GetSystemPropertiesCommand(List<Distributor> distributors) {
        super(GetSystemPropertiesCommand.class);
        this.distributors = distributors;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext contextExecutor) {
        return contextExecutor.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected CommandStatus<?> executeStatus(final CommandContext contextExecutor) {
        CommandStatus<?> status;
        try {
            final List<DistributorVariableMatch> props = readProperties(distributors);
            // An empty match list is reported as ERROR with NoSuchElementException rather than OK,
            // so callers see OK only when at least one variable matched.
            status = props.isEmpty() ? new CommandStatus.ERROR<>(new NoSuchElementException()) : new CommandStatus.OK<>(props);

        } catch (NetworkCommand.PostExecuteException e) {
            status = new CommandStatus.ERROR<>(e);
        }
        return status;
    }

    public List<DistributorVariableMatch> readProperties(List<Distributor> mTracked) throws NetworkCommand.PostExecuteException {
        BufferedReader reader = null;

        List<DistributorVariableMatch> properties = null;
        Process process = null;
        try {
            properties = new ArrayList<>();
            // Merging stderr into stdout leaves a single stream to drain. Error text is then
            // parsed like any other line and dropped unless it fits the bracket format.
            process = new ProcessBuilder().command("/system/bin/getprop")
                    .redirectErrorStream(true)
                    .start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

            try {
                String line;
                // Lines that do not parse are skipped. One line can add several matches when
                // several distributors test the same key.
                while ((line = reader.readLine()) != null) {
                    KeyValuePair pair = parseLine(line);
                    if (pair != null) {
                        properties.addAll(matchProperty(pair, mTracked));
                    }
                }
            } catch (IOException e) {
                LOG.d("error : ", e);
                throw new NetworkCommand.PostExecuteException(e);
            }

            // Sorting uses DistributorVariableMatch.compareTo, which orders by
            // Distributor.Variable alone.
            Collections.sort(properties);
        } catch (Exception e) {
            // Any exception from starting the process, setting up the reader, reading or sorting
            // is rethrown as PostExecuteException.
            throw new NetworkCommand.PostExecuteException(e);
        } finally {
            // Runs on both success and failure, closing the reader before destroying the process.
            closeQuietly(process, reader);
        }

        return properties;
    }

    @Nullable
    private KeyValuePair parseLine(String line) {

        KeyValuePair pair = null;
        try {
            // Any RuntimeException during parsing makes the line count as unparseable, giving
            // null.
            pair = parseProperty(line);
        } catch (RuntimeException ignored) {

        }

        return pair;
    }

    // getprop prints lines in the form "[key]: [value]"
    @Nullable
    private KeyValuePair parseProperty(final String line) {
        // With "[]:" as delimiters, "[ro.x]: [abc]" splits into three tokens: "ro.x", " " and
        // "abc". The middle token is the space between colon and bracket, so it only has to be
        // non-empty. An empty value "[]" yields two tokens, and a value holding ':' or brackets
        // yields more than three, so both give null.
        StringTokenizer st = new StringTokenizer(line, "[]:");
        if (st.countTokens() == 3) {
            String key = st.nextToken();
            String ignored = st.nextToken();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(ignored)) {
                ignored = st.nextToken();
                if (!TextUtils.isEmpty(ignored)) {
                    return new KeyValuePair(key, ignored);
                }
            }
        }
        return null;
    }

    /**
     * Each step has its own catch, so a failure closing the reader still lets the process be
     * destroyed.
     */
    private void closeQuietly(@Nullable Process process, @Nullable BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LOG.d("error", e);
            }
        }

        if (process != null) {
            try {
                process.destroy();
            } catch (Exception e) {
                LOG.d("destroying process failed", e);
            }
        }
    }

    /**
     * A match needs the variable's regex to be found anywhere in the value (find, not a
     * whole-value match) and the variable name to equal the key exactly. Each pattern is compiled
     * anew for every variable on every line.
     */
    private List<DistributorVariableMatch> matchProperty(final KeyValuePair pair, final List<Distributor> distrbutors) {
        List<DistributorVariableMatch> matches = new ArrayList<>();
        for (Distributor distributor : distrbutors) {
            for (Distributor.Variable v : distributor.getVariablies()) {
                if (Pattern.compile(v.getRegex()).matcher(pair.getValue()).find()) {
                    if (TextUtils.equals(v.getName(), pair.getKey())) {
                        matches.add(new DistributorVariableMatch(pair, distributor.getName(), v));
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Pairs a property reading with the distributor and variable it satisfied. Equality and hash
     * use only distributor name and variable, so the pair is ignored when comparing.
     */
    public static final class DistributorVariableMatch implements Comparable {
        private final KeyValuePair pair;
        private final String distributorName;
        private final Distributor.Variable variable;

        @Override
        public int compareTo(@NonNull Object another) {
            return compareVariables((DistributorVariableMatch) another);
        }

        public DistributorVariableMatch(KeyValuePair pair, String distributorName, Distributor.Variable variable) {
            this.pair = pair;
            this.distributorName = distributorName;
            this.variable = variable;
        }

        public String getDistributorName() {
            return distributorName;
        }

        public int compareVariables(@NonNull final GetSystemPropertiesCommand.DistributorVariableMatch o) {
            return variable.compareTo(o.variable);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GetSystemPropertiesCommand.DistributorVariableMatch)) return false;

            DistributorVariableMatch that = (DistributorVariableMatch) o;

            if (distributorName != null ? !distributorName.equals(that.distributorName) : that.distributorName != null)
                return false;
            if (variable != null ? !variable.equals(that.variable) : that.variable != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = distributorName != null ? distributorName.hashCode() : 0;
            result = 31 * result + (variable != null ? variable.hashCode() : 0);
            return result;
        }
    }
}
