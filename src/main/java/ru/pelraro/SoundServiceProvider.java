/*
 * Provides the ErrorNotifier as a SoundAwareReporter built from the application's session tracker
 * and sound service.
 */
package ru.pelraro;

import ru.pelraro.sound.SoundService;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SoundAwareReporter;
import ru.pelraro.util.analytics.SessionTracker;

public class SoundServiceProvider extends ServiceSetup<ErrorNotifier> {

	public SoundServiceProvider() {
		super(ErrorNotifier.class);
	}

	@Override
	public void setUp(MailApplication application) {
		super.setUp(application);
	}

	@Override
	public ErrorNotifier create(MailApplication application) {
		return createErrorNotifier(application);
	}

	public ErrorNotifier createErrorNotifier(MailApplication application) {
		// SessionTracker and SoundService are fetched when the reporter is created, so both must
		// be obtainable from the application by then.
		return new SoundAwareReporter(application, SessionTracker.from(application), SoundService.from(application));
	}
}
