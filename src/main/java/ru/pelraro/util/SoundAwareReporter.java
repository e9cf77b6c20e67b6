/*
 * Reporter whose builders count every shown report in the session analytics and play the report
 * sound before the usual snackbar-or-toast display. Each builder is created fresh from the context
 * and lifecycle handler held by the base reporter.
 */
package ru.pelraro.util;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.sound.SoundEffects;
import ru.pelraro.sound.SoundService;
import ru.pelraro.util.analytics.SessionTracker;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;

public class SoundAwareReporter extends ErrorNotifier {

    private class SoundAwareReportBuilder extends DefaultReportBuilder<ReporterBuilder> implements ReporterBuilder {

        private boolean soundEnabled = true;

        private SoundAwareReportBuilder(Context context, ActivityLifecycleHandler lifecycleHandler) {
            super(context, lifecycleHandler);
        }

        @Override
        public void show() {
            // The count and the sound happen even when the base show displays nothing because no
            // text was set.
            analytics.incrementErrorsSeen();
            if (soundEnabled) {
                soundService.play(SoundEffects.reportSound());
            }
            super.show();
        }

        @Override
        public ReporterBuilder withoutSound() {
            this.soundEnabled = false;
            return asReporterBuilder();
        }

        @Override
        protected ReporterBuilder self() {
            // Returns this typed as ReporterBuilder, so the inherited setters chain with the
            // reporter's builder type.
            return asReporterBuilder();
        }

        protected ReporterBuilder asReporterBuilder() {
            return this;
        }

    }

    @NonNull
    private final SessionTracker analytics;
    @NonNull
    private final SoundService soundService;

    public SoundAwareReporter(@NonNull Context context, @NonNull SessionTracker analytics, @NonNull SoundService soundService) {
        super(context);
        this.analytics = analytics;
        this.soundService = soundService;
    }

    @Override
    public void show() {
        // Uses a new builder that has no text, so only the error count and the sound take effect;
        // the base show displays no message.
        newBuilder().show();
    }


    @Override
    public ReporterBuilder createBuilder() {
        return newBuilder();
    }

    public ReporterBuilder newBuilder() {
        return new SoundAwareReportBuilder(getContext(), getLifecycleHandler());
    }

}
