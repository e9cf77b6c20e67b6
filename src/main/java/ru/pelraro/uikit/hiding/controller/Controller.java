package ru.pelraro.uikit.hiding.controller;

import ru.pelraro.uikit.animation.VisibilityAnimator;

/**
 * What shows and hides a screen's bars on scroll (the browsers' name for a VisibilityAnimator
 * controller).
 */
public interface Controller extends VisibilityAnimator.VisibilityController {
}
