package ru.pelraro;

import ru.pelraro.sound.SoundService;

/**
 * Registers the {@link SoundService} that plays the app's sound effects.
 */
class SoundServiceSetup extends LazyServiceSetup<SoundService> {

    SoundServiceSetup() {
        super(SoundService.class);
    }

    @Override
    public SoundService create(MailApplication application) {
        return new SoundService(application);
    }
}
