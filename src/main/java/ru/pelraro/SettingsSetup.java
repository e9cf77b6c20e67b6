package ru.pelraro;

import ru.pelraro.helpers.FileHelpersStorage;
import ru.pelraro.helpers.HelpersApi;
import ru.pelraro.helpers.HelpersCommandFactory;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.mailbox.arbiter.RequestArbiter;

/**
 * Registers the {@link HelpersApi}: the state of the in-app helpers (tips shown in the lists and
 * settings), kept in a file and synced with the server.
 */
class SettingsSetup extends LazyServiceSetup<HelpersApi> {

    SettingsSetup() {
        super(HelpersApi.class);
    }

    @Override
    public HelpersApi create(MailApplication application) {
        return new HelpersRepository(RequestArbiter.from(application), new FileHelpersStorage(application),
                new HelpersCommandFactory(application));
    }
}
