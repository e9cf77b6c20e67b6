/*
 * Supplies login-suggest settings from the app configuration and keeps them current.
 * createSettings registers configListener on the config loader on the main thread and returns
 * settings built from the current configuration. Each later update is applied through
 * applySettings until onDetach unregisters the listener.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;
import ru.pelraro.utils.Locator;

public class ConfigLoginSuggestFragment extends LoginSuggestFragment {
    private final ConfigurationCallback configListener = new ConfigurationCallback() {
        @Override
        public void onConfigurationUpdated(Configuration configuration) {
            applySettings(new LoginSuggestSettingsImpl(configuration));
        }
    };

    @Override
    public LoginSuggestSettings createSettings() {
        ConfigurationProvider2 configurationProvider2 = Locator.from(getContext()).locate(ConfigurationProvider2.class);
        configurationProvider2.getConfigLoader().observe(MainThreadProvider.getInstance(), configListener);
        return new LoginSuggestSettingsImpl(configurationProvider2.getConfiguration());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here stops further updates from reaching applySettings on a detached
        // fragment.
        configListener.unregister();
    }
}
