/*
 * Registers a SnackbarFactory built from the application as a service; setUp adds nothing beyond
 * the inherited behaviour.
 */
package ru.pelraro;

import ru.pelraro.util.SnackbarFactory;

public class ApplicationHelperProvider extends ServiceSetup<SnackbarFactory> {

	public ApplicationHelperProvider() {
		super(SnackbarFactory.class);
	}

	@Override
	public void setUp(MailApplication application) {
		super.setUp(application);
	}

	@Override
	public SnackbarFactory create(MailApplication app) {
		return createSnackbarFactory(app);
	}

	public SnackbarFactory createSnackbarFactory(MailApplication app) {
		return new SnackbarFactory(app);
	}

}
