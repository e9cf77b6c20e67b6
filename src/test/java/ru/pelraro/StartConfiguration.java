package ru.pelraro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;

/**
 * The configuration step of the app's start, run again once a test has pointed the app at the
 * stand-in server: the application is created before a test can point it, so its own first
 * download went to the default host.
 */
public final class StartConfiguration {

    private StartConfiguration() {
    }

    /** Runs the step as MailApplication's set-up does and waits for the download. */
    public static Configuration load(Context context) throws Exception {
        new ConfigurationProvider().setUp((MailApplication) context.getApplicationContext());
        Configuration loaded = ConfigurationRepository.from(context).getConfigLoader().get();
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }
}
