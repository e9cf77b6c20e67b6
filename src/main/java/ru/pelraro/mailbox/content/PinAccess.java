/*
 * Guards access behind the app's PIN lock: checkAccess throws PinAccessException when isPinValid
 * reports false. isPinValid reads the PIN setting through the stored context and, when the PIN is
 * on, asks the PinValidationService located from that context.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.PinValidationService;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * PinAccess provides check access via pin
 */
@LogConfig(logLevel = Level.D, logTag = "PinAccess")
public class PinAccess extends ContextualAccess {

    private static final Log LOG = Log.getLog(PinAccess.class);

    private final Context mContext;

    public PinAccess(Context context) {
        // The parent receives null; this check depends only on the context kept here.
        super(null);
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void checkAccess() throws PinAccessException {
        if (!isPinValid()) {
            throw new PinAccessException();
        }
    }

    private boolean isPinValid() {
        boolean isPinValid = true;
        // With the PIN turned off, access is always allowed.
        if (ProtectionSettingsActivity.isPinEnabled(mContext)) {
            PinValidationService pinValidationService = Locator.from(mContext).locate(PinValidationService.class);
            // The validity result is taken directly from the service's isLocked answer.
            isPinValid = pinValidationService.isLocked();
            LOG.d("isPinValid() =" + isPinValid);
        } else {
            LOG.d("isPinValid() isPinEnabled = false");
        }
        return isPinValid;
    }

    /**
     * The constructors mirror the parent exception's four forms and add no state.
     */
    public static class PinAccessException extends AccessibilityException {

        private static final long serialVersionUID = 7382991207582821361L;

        public PinAccessException() {
            super();
        }

        public PinAccessException(String detailMessage) {
            super(detailMessage);
        }

        public PinAccessException(Throwable throwable) {
            super(throwable);
        }

        public PinAccessException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

    }

}
