package ru.pelraro.fragments.settings.pin;

/**
 * Result of checking an entered PIN: VALID, INVALID (a wrong PIN, counted as an attempt) or
 * ERROR (the check itself could not be made, e.g. no PIN is stored).
 */
public enum CheckPinStatus {
    VALID,
    INVALID,
    ERROR
}
