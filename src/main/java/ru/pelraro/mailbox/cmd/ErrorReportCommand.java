/*
 * Passes an integrity report for one account to DbIntegrityReporter on the "COMPUTATION" executor
 * and returns OK after the report call returns. The parameters carry the account name, a string
 * and an IntegrityReport.Extra. Equality and the hash code use only the account name and the
 * string, so two parameter objects that differ only in Extra compare equal.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.DbIntegrityReporter;
import ru.pelraro.util.IntegrityReport;

public class ErrorReportCommand extends Command<ErrorReportCommand.ErrorReportParams, Object> {
    private Context context;

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        return performAction(commandContext);
    }

    public ErrorReportCommand(Context context, ErrorReportParams params) {
        super(params);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext executor) {
        // Runs on the single-command executor named "COMPUTATION".
        return executor.getSingleCommandExecutor("COMPUTATION");
    }

    @Nullable
    protected CommandStatus performAction(CommandContext commandContext) {
        DbIntegrityReporter.from(context, getParams().getAccountName()).report(getParams().getFirstParam(), getParams().getSecondParam());
        // OK is returned unconditionally once report() has returned.
        return new CommandStatus.OK<Object>();
    }

    public static class ErrorReportParams {
        private String accountName;
        private String firstParam;
        private IntegrityReport.Extra secondParam;

        public ErrorReportParams(String accountName, String firstParam, IntegrityReport.Extra secondParam) {
            this.accountName = accountName;
            this.firstParam = firstParam;
            this.secondParam = secondParam;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getFirstParam() {
            return firstParam;
        }

        public IntegrityReport.Extra getSecondParam() {
            return secondParam;
        }

        /**
         * secondParam is left out of the comparison, so only accountName and firstParam decide
         * equality, with nulls matching nulls.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ErrorReportParams that = (ErrorReportParams) o;

            if (accountName != null ? !accountName.equals(that.accountName) : that.accountName != null)
                return false;
            return firstParam != null ? firstParam.equals(that.firstParam) : that.firstParam == null;

        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal parameter objects always get the same
            // hash.
            int result = accountName != null ? accountName.hashCode() : 0;
            result = 31 * result + (firstParam != null ? firstParam.hashCode() : 0);
            return result;
        }
    }
}
