package ru.pelraro;

/**
 * Registers the {@link AppComponent} (the app's directories) first, since later steps and
 * commands ask it where to keep their files.
 */
class ServiceInterfaceSetup extends ServiceSetup<AppComponent> {

    ServiceInterfaceSetup() {
        super(AppComponent.class);
    }

    @Override
    public AppComponent create(MailApplication application) {
        return new AndroidDirectoryRepository(application);
    }
}
