package ru.pelraro.utils.screen.callback;

/**
 * A screen (e.g. a full-screen ad) that can be made ready and closed from outside.
 */
public interface ClosableScreen {

    void prepareScreen();

    void closeScreen();
}
