package ru.pelraro.ui;

import ru.pelraro.util.immerse.ImmerseEffect;

/**
 * A gallery page that gives the full-screen effect its activity applies while the page is shown.
 */
public interface ImmerseHost {

    ImmerseEffect getImmerseEffect();
}
