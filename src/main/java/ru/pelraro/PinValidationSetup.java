package ru.pelraro;

/**
 * Registers the {@link PinValidationService} that guards the app with the user's PIN, and its
 * listener of the app's going to the background and coming back.
 */
class PinValidationSetup extends LazyServiceSetup<PinValidationService> {

    PinValidationSetup() {
        super(PinValidationService.class);
    }

    @Override
    public PinValidationService create(MailApplication application) {
        PinValidationService service = new PinValidationService(application);
        // the lock state is checked each time the app comes to the foreground, and its expiry
        // starts when the app goes to the background
        application.getLifecycleHandler().registerListener(service.createLifecycleListener());
        return service;
    }
}
