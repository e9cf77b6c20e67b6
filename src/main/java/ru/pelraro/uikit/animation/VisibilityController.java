package ru.pelraro.uikit.animation;

import ru.pelraro.uikit.hiding.controller.Controller;

/**
 * The bars' controller of the file browser, which adds and removes its conditions under these
 * names.
 */
public interface VisibilityController extends Controller {

    default void addCondition(VisibilityAnimator.Condition condition) {
        addListener(condition);
    }

    default void removeCondition(VisibilityAnimator.Condition condition) {
        removeListener(condition);
    }
}
