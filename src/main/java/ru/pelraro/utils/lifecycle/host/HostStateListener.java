package ru.pelraro.utils.lifecycle.host;

/**
 * A screen that hosts access checks (PIN, permissions): told when a check is asked for and when
 * the host has nothing left to do.
 */
public interface HostStateListener {

    void onAccessCheckRequested();

    void onHostIdle();
}
