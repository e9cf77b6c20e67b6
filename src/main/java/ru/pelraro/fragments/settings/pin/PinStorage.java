/*
 * Wraps a private SharedPreferences file. The PIN methods are synchronized on the instance, while
 * the timeout and fingerprint accessors are not. Edits use apply, which writes to disk
 * asynchronously, but later reads through the same preferences see the change at once.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the app protection settings: the PIN (only its SHA-256 hash is stored), the lock
 * timeout (a PinValidationService.PinExpiredTimeout name) and whether fingerprint unlock is on.
 * A PIN is enabled while a hash is stored.
 */
@LogConfig(logLevel = Level.D, logTag = "PinStorage")
public class PinStorage {

    private static final Log LOG = Log.getLog(PinStorage.class);

    private static final String PREFS_NAME = "pin_storage";
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final String KEY_LOCK_TIMEOUT = "lock_timeout";
    private static final String KEY_FINGERPRINT_ENABLED = "fingerprint_enabled";

    private final SharedPreferences mPreferences;

    public PinStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void savePinCode(PinCode pinCode) {
        // If hashing fails, hash returns null, and putString with null removes the key, so the PIN
        // ends up disabled rather than stored.
        mPreferences.edit().putString(KEY_PIN_HASH, hash(pinCode.getCode())).apply();
    }

    public synchronized CheckPinStatus checkPin(PinCode pinCode) {
        String stored = mPreferences.getString(KEY_PIN_HASH, null);
        // A null PinCode, a null code or a failed hash all become null here and yield ERROR
        // instead of a comparison.
        String entered = pinCode == null || pinCode.getCode() == null ? null : hash(pinCode.getCode());
        // ERROR also covers having no stored hash, for example after clearPin.
        if (stored == null || entered == null) {
            return CheckPinStatus.ERROR;
        }
        // MessageDigest.isEqual compares the two 64-character hex strings in time that does not
        // depend on where they first differ.
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), entered.getBytes(StandardCharsets.UTF_8))
                ? CheckPinStatus.VALID : CheckPinStatus.INVALID;
    }

    public synchronized boolean isEnabled() {
        // Only whether the key exists matters, not its value.
        return mPreferences.contains(KEY_PIN_HASH);
    }

    /**
     * Removes the PIN and turns fingerprint unlock off with it; the lock timeout is kept.
     */
    public synchronized void clearPin() {
        // Both changes go through one editor, so they are applied together.
        mPreferences.edit().remove(KEY_PIN_HASH).putBoolean(KEY_FINGERPRINT_ENABLED, false).apply();
    }

    /**
     * @return the stored timeout name, or null when none was chosen yet
     */
    public String getPinTimeout() {
        return mPreferences.getString(KEY_LOCK_TIMEOUT, null);
    }

    public void setLockTimeout(String timeoutKey) {
        mPreferences.edit().putString(KEY_LOCK_TIMEOUT, timeoutKey).apply();
    }

    public boolean isFingerprintEnabled() {
        return mPreferences.getBoolean(KEY_FINGERPRINT_ENABLED, false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_FINGERPRINT_ENABLED, enabled).apply();
    }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters, two per byte. %02x pads small values
     * and prints a negative Java byte by its unsigned value: byte 5 gives "05", byte -1 gives
     * "ff".
     */
    private static String hash(String code) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            LOG.e("SHA-256 is not available", e);
            return null;
        }
    }

    @Override
    public String toString() {
        // Reports only whether a hash exists, never the hash itself.
        return "PinStorage{enabled=" + isEnabled() + ", timeout=" + getPinTimeout() + '}';
    }
}
