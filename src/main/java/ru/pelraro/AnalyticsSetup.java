package ru.pelraro;

import ru.pelraro.fragments.mailbox.PerformanceMonitor;

/**
 * Registers the {@link PerformanceMonitor}. It is created on first use, because it reads the
 * configuration provider, which a later step registers.
 */
class AnalyticsSetup extends LazyServiceSetup<PerformanceMonitor> {

    AnalyticsSetup() {
        super(PerformanceMonitor.class);
    }

    @Override
    public PerformanceMonitor create(MailApplication application) {
        return new PerformanceMonitor(application);
    }
}
