package ru.pelraro.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.utils.Locator;

/**
 * The application's error reporter: shows an error as a snackbar on the given host or the
 * activity on top, else as a toast. The service registered in the {@link Locator} plays the
 * report sound too (see {@link SoundAwareReporter}). The several names of each step are the ones
 * callers use.
 */
public abstract class ErrorNotifier extends BaseAppReporter<ErrorNotifier.ReporterBuilder> {

    /**
     * Builds one report. Errors and connection warnings stay for the long period; an important
     * report is shown as a toast as well.
     */
    public interface ReporterBuilder extends BaseAppReporter.ReportBuilder<ReporterBuilder> {

        ReporterBuilder withoutSound();

        default ReporterBuilder setText(int textRes) {
            return setTextRes(textRes);
        }

        default ReporterBuilder message(int textRes) {
            return setTextRes(textRes);
        }

        default ReporterBuilder message(String text) {
            return setText(text);
        }

        default ReporterBuilder setMessage(int textRes) {
            return setTextRes(textRes);
        }

        default ReporterBuilder setMessage(String text) {
            return setText(text);
        }

        default ReporterBuilder text(int textRes) {
            return setTextRes(textRes);
        }

        default ReporterBuilder withTextRes(int textRes) {
            return setTextRes(textRes);
        }

        default ReporterBuilder withText(String text) {
            return setText(text);
        }

        default ReporterBuilder withMessage(String text) {
            return setText(text);
        }

        default ReporterBuilder host(SnackbarHost host) {
            return setHost(host);
        }

        default ReporterBuilder withHost(SnackbarHost host) {
            return setHost(host);
        }

        default ReporterBuilder attachTo(SnackbarHost host) {
            return setHost(host);
        }

        default ReporterBuilder setCallback(SnackbarHost host) {
            return setHost(host);
        }

        /**
         * Shows the report on the fragment when it can host snackbars.
         */
        default ReporterBuilder fragment(Fragment fragment) {
            return setHost(fragment instanceof SnackbarHost ? (SnackbarHost) fragment : null);
        }

        default ReporterBuilder longDuration() {
            return setLongPeriod();
        }

        default ReporterBuilder withLongDuration() {
            return setLongPeriod();
        }

        default ReporterBuilder asError() {
            return setLongPeriod();
        }

        default ReporterBuilder markAsError() {
            return setLongPeriod();
        }

        default ReporterBuilder setError() {
            return setLongPeriod();
        }

        default ReporterBuilder asConnectionWarning() {
            return setLongPeriod();
        }

        default ReporterBuilder setImportant() {
            return setPersistent();
        }

        /**
         * A report is dismissible, offers no retry and is complete as built, so these keep the
         * builder as it is.
         */
        default ReporterBuilder setDismissible() {
            return this;
        }

        default ReporterBuilder disableRetry() {
            return this;
        }

        default ReporterBuilder enableRetry() {
            return this;
        }

        default ReporterBuilder applyDefaults() {
            return this;
        }

        default ReporterBuilder build() {
            return this;
        }
    }

    public ErrorNotifier(@NonNull Context context) {
        super(context);
    }

    public static ErrorNotifier from(Context context) {
        return Locator.from(context).locate(ErrorNotifier.class);
    }

    /**
     * Reports an error without a text of its own.
     */
    public abstract void show();

    public abstract ReporterBuilder newBuilder();

    public ReporterBuilder builder() {
        return newBuilder();
    }

    public ReporterBuilder error() {
        return newBuilder();
    }

    public ReporterBuilder newMessage() {
        return newBuilder();
    }

    public ReporterBuilder newReporter() {
        return newBuilder();
    }

    public ReporterBuilder create() {
        return newBuilder();
    }

    public void notifyError() {
        show();
    }

    public void showError() {
        show();
    }
}
