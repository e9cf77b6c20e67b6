package ru.pelraro;

import ru.pelraro.helpers.FileHelpersStorage;
import ru.pelraro.helpers.HelperStatus;
import ru.pelraro.helpers.HelperType;
import ru.pelraro.helpers.HelpersApi;
import ru.pelraro.helpers.HelpersCommandFactory;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.SaveThreadsSettingsCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Registers the {@link HelpersApi}: the state of the in-app helpers (tips shown in the lists and
 * settings), kept in a file and synced with the server. An account's threads setting is its
 * threads helper: each state of it the repository hears (the user's change, a load from the
 * server) is stored where the threads screen and the mail list read it (SaveThreadsSettingsCommand).
 */
class SettingsSetup extends LazyServiceSetup<HelpersApi> {

    SettingsSetup() {
        super(HelpersApi.class);
    }

    @Override
    public HelpersApi create(final MailApplication application) {
        HelpersRepository repository = new HelpersRepository(RequestArbiter.from(application),
                new FileHelpersStorage(application), new HelpersCommandFactory(application));
        repository.addListener(HelperType.THREAD_HELPER.getIndex(), new HelpersApi.StateListener() {
            @Override
            public void onStateChanged(MailboxContext profile, HelperStatus newStatus) {
                new SaveThreadsSettingsCommand(application, new SaveThreadsSettingsCommand.Params(profile, newStatus.getState()))
                        .execute(RequestArbiter.from(application));
            }
        });
        return repository;
    }
}
