package ru.pelraro.uikit.hiding.controller;

import ru.pelraro.uikit.animation.VisibilityAnimator;

/**
 * A condition the bars' controller asks before hiding them on scroll (the browsers' name for a
 * VisibilityAnimator condition).
 */
public interface ControllerListener extends VisibilityAnimator.Condition {
}
