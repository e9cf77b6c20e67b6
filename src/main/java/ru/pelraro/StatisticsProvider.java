/*
 * Lazily provides a fresh EventIdRegistry as the app's EventIdSource.
 */
package ru.pelraro;

import ru.pelraro.util.EventIdRegistry;
import ru.pelraro.util.EventIdSource;

public class StatisticsProvider extends LazyServiceSetup<EventIdSource> {

	public StatisticsProvider() {
		super(EventIdSource.class);
	}

	@Override
	public EventIdSource create(MailApplication application) {
		return createEventIdRegistry(application);
	}

	/**
	 * The concrete return type lets direct callers and subclasses get an EventIdRegistry without a
	 * cast.
	 */
	public EventIdRegistry createEventIdRegistry(MailApplication application) {
		return new EventIdRegistry();
	}
}
