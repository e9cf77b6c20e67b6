/*
 * Lazily provides the AppContextHolder as an AppContextWrapper around the application context,
 * rather than around the MailApplication object itself.
 */
package ru.pelraro;

import ru.pelraro.util.AppContextHolder;
import ru.pelraro.util.AppContextWrapper;

class ContextWrapperProvider extends LazyServiceSetup<AppContextHolder> {

	protected ContextWrapperProvider() {
		super(AppContextHolder.class);
	}

	@Override
	public AppContextHolder create(MailApplication application) {
		return createAppContext(application);
	}

	public AppContextHolder createAppContext(MailApplication application) {
		return new AppContextWrapper(application.getApplicationContext());
	}

}
