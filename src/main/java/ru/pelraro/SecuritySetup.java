package ru.pelraro;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Brings the device's security provider (the TLS the app's connections use) up to date from Play
 * services. Without Play services the connections use the system's provider as it is.
 */
@LogConfig(logLevel = Level.D, logTag = "SecuritySetup")
class SecuritySetup implements MailApplication.SetUpStep {

    private static final Log LOG = Log.getLog(SecuritySetup.class);

    @Override
    public void setUp(MailApplication application) {
        try {
            ProviderInstaller.installIfNeeded(application);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            LOG.w("Security provider is not updated", e);
        }
    }
}
