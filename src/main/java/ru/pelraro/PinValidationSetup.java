package ru.pelraro;

/**
 * Registers the {@link PinValidationService} that guards the app with the user's PIN.
 */
class PinValidationSetup extends ServiceSetup<PinValidationService> {

    PinValidationSetup() {
        super(PinValidationService.class);
    }

    @Override
    public PinValidationService create(MailApplication application) {
        return new PinValidationService(application);
    }
}
