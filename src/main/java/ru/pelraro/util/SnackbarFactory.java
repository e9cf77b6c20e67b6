package ru.pelraro.util;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;

/**
 * Shows plain messages as a snackbar on the given host or the activity on top, else as a toast;
 * errors go to the {@link ErrorNotifier}. The several names of each step are the ones callers
 * use.
 */
public class SnackbarFactory extends BaseAppReporter<ErrorNotifier.ReporterBuilder> {

    private static class MessageBuilder extends DefaultReportBuilder<ErrorNotifier.ReporterBuilder>
            implements ErrorNotifier.ReporterBuilder {

        private MessageBuilder(Context context, ActivityLifecycleHandler lifecycleHandler) {
            super(context, lifecycleHandler);
        }

        /**
         * A plain message has no sound to leave out.
         */
        @Override
        public ErrorNotifier.ReporterBuilder withoutSound() {
            return this;
        }

        @Override
        protected ErrorNotifier.ReporterBuilder self() {
            return this;
        }
    }

    public SnackbarFactory(@NonNull Context context) {
        super(context);
    }

    public static SnackbarFactory from(Context context) {
        return Locator.from(context).locate(SnackbarFactory.class);
    }

    @Override
    public ErrorNotifier.ReporterBuilder createBuilder() {
        return new MessageBuilder(getContext(), getLifecycleHandler());
    }

    public ErrorNotifier.ReporterBuilder builder() {
        return createBuilder();
    }

    public ErrorNotifier.ReporterBuilder newBuilder() {
        return createBuilder();
    }

    public ErrorNotifier.ReporterBuilder newMessage() {
        return createBuilder();
    }

    public ErrorNotifier.ReporterBuilder create() {
        return createBuilder();
    }

    public ErrorNotifier.ReporterBuilder error() {
        return ErrorNotifier.from(getContext()).newBuilder();
    }

    public ErrorNotifier.ReporterBuilder errorReporter() {
        return error();
    }
}
