package ru.pelraro.uikit.animation.visibility;

import ru.pelraro.uikit.animation.VisibilityAnimator;

/**
 * A condition the bars' controller asks before hiding them on scroll (the file browser's name
 * for a VisibilityAnimator condition).
 */
public interface VisibilityCondition extends VisibilityAnimator.Condition {
}
