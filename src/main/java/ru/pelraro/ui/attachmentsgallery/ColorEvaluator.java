package ru.pelraro.ui.attachmentsgallery;

import android.animation.ArgbEvaluator;

/**
 * Blends packed ARGB colours channel by channel, for colour animations of int properties.
 */
class ColorEvaluator extends ArgbEvaluator {
}
