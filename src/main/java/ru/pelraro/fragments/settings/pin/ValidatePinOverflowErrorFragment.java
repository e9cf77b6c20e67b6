package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.utils.ActivityUtils;

/**
 * Shown after too many wrong PINs: PIN entry is locked for {@link #LOCK_MILLIS}. The start of the
 * lock is kept in the default preferences under the host's lock time key, so the lock outlives
 * the screen; when it ends the PIN entry comes back.
 */
public class ValidatePinOverflowErrorFragment extends BasePinFragment {

    static final long LOCK_MILLIS = 5 * 60 * 1000L;

    private final Handler handler = new Handler();
    private final Runnable unlockRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                setCallback(PinFragmentFactory.createPinFragment(getContext()));
            }
        }
    };
    private String lockTimeKey;

    public static ValidatePinOverflowErrorFragment newInstance() {
        return new ValidatePinOverflowErrorFragment();
    }

    public static boolean isPinLocked(Context context, String lockTimeKey) {
        return getRemainingLockMillis(context, lockTimeKey) > 0;
    }

    /**
     * Tells the user that the PIN entry of the screen with this title is locked for a while.
     */
    public static void show(Context context, String headerText) {
        Toast.makeText(context, context.getString(R.string.pin_locked, headerText, LOCK_MILLIS / 60000),
                Toast.LENGTH_LONG).show();
    }

    private static long getRemainingLockMillis(Context context, String lockTimeKey) {
        long lockedAt = PreferenceManager.getDefaultSharedPreferences(context).getLong(lockTimeKey, 0L);
        long remaining = lockedAt + LOCK_MILLIS - System.currentTimeMillis();
        return remaining > LOCK_MILLIS ? 0 : remaining;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lockTimeKey = ActivityUtils.getService(activity, ContentHost.class).getLockTimeKey();
        if (!isPinLocked(activity, lockTimeKey)) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putLong(lockTimeKey, System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showTitleError(R.string.pin_locked_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(unlockRunnable, Math.max(0, getRemainingLockMillis(getContext(), lockTimeKey)));
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(unlockRunnable);
        super.onPause();
    }

    @Override
    public void onPinEntered(PinCode pin) {
        setErrorText(R.string.pin_locked_title);
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_OVERFLOW_ERROR_FRAGMENT";
    }
}
