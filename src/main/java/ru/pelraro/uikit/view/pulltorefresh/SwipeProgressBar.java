/*
 * Draws the pull-to-refresh bar onto the host view's canvas. setProgress grows a single circle
 * while the user pulls. start runs a looping animation of expanding coloured circles over a
 * changing background, and stop plays a one-second finishing phase before the bar returns to the
 * static progress view. setBounds must be called before draw, because every shape is clipped to
 * those bounds and centred in them. draw reads the running flag and the start and stop times set
 * by the other methods, and keeps requesting frames from the view while the animation or finishing
 * phase lasts.
 */
package ru.pelraro.uikit.view.pulltorefresh;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Класс рисования для прогресс бара, отображая swipe to refresh
 */
@LogConfig(logLevel = Level.D, logTag = "SwipeProgressBar")
final class SwipeProgressBar {

    /**
     * Shared by all instances; it eases both the growth of the circles and the width of the
     * finishing layer.
     */
    private static final Interpolator interpolator = InterpolatorFactory.create();

    private final Paint paint = new Paint();
    private final RectF layerBounds = new RectF();
    /**
     * Starts empty, so until setBounds is called draw clips to an empty rectangle and nothing
     * appears.
     */
    private Rect bounds = new Rect();
    private long startTime;
    /**
     * Nonzero only from stop until the one-second finishing phase ends; draw resets it to 0 at
     * that point.
     */
    private long stopTime;

    private float progress;

    private View view;
    private boolean running;

    private int primaryColor;
    private int secondaryColor;
    private int tertiaryColor;
    private int quaternaryColor;

    public SwipeProgressBar(View view) {
        this.view = view;
        // Default colours, used until setColors replaces them.
        primaryColor = 0xb3000000;
        secondaryColor = 0x80000000;
        tertiaryColor = 0x4d000000;
        quaternaryColor = 0x1a000000;
    }


    void setColors(int prim, int sec, int tertiary, int quat) {
        primaryColor = prim;
        secondaryColor = sec;
        tertiaryColor = tertiary;
        quaternaryColor = quat;
    }

    /**
     * Устанавливает значение прогресса.
     * @param progress - долю от 0.0 до 1.0 для растягивания прогресса.
     */
    void setProgress(float progress) {
        this.progress = progress;
        startTime = 0;
        ViewCompat.postInvalidateOnAnimation(view);
    }

    void start() {
        if (!running) {
            progress = 0;
            // Guarded by running, so repeated calls do not restart the cycle timing.
            startTime = AnimationUtils.currentAnimationTimeMillis();
            running = true;
            view.postInvalidate();
        }
    }

    void stop() {
        if (running) {
            progress = 0;
            // A nonzero stopTime keeps draw in the animated branch for another 1000 ms after
            // running becomes false.
            stopTime = AnimationUtils.currentAnimationTimeMillis();
            running = false;
            view.postInvalidate();
        }
    }

    void draw(Canvas canvas) {
        int width = bounds.width();
        int cx = bounds.centerX();
        int cy = bounds.centerY();
        boolean drawTriggerWhileFinishing = false;
        int restoreCount = canvas.save();
        canvas.clipRect(bounds);

        if (running || (stopTime > 0)) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            // The cycle is 2000 ms long. For example, 4650 ms after start, elapsed is 650,
            // iterations is 2 and segmentStart below is 32.5.
            long elapsed = (now - startTime) % 2000;
            long iterations = (now - startTime) / 2000;
            // Позиция в цикле анимации, от 0 до 100
            float segmentStart = elapsed / 20.0f;

            // Перед исчезанием отрисовываем слой, расширяющийся от середины прогресс бара
            if (!running) {

                // Once the finishing phase has lasted 1000 ms, clearing stopTime sends later draws
                // to the static branch; this frame draws nothing and requests no further frame.
                if (now - stopTime >= 1000){
                    stopTime = 0;
                    return;
                }

                // Fraction of the finishing phase elapsed. For example, 400 ms after stop gives
                // next = 40 and an interpolator input of 0.4.
                float next = (float) ((now - stopTime) % 1000) / 10;

                float interpolatedValue = interpolator.getInterpolation(next / 100);

                float rel = width / 2.0f;

                // The rectangle is centred on cx and its half-width is the eased fraction of half
                // the bar width, so it widens from the middle to the full bar over the phase.
                float translation = rel * interpolatedValue;

                layerBounds.set(cx - translation, bounds.top, cx + translation, bounds.bottom);
                // Everything drawn from here until restoreToCount goes into this layer, bounded by
                // layerBounds, with alpha 0.
                canvas.saveLayerAlpha(layerBounds, 0, 0);

                drawTriggerWhileFinishing = true;
            }

            // For the whole first 2000 ms cycle the background stays the primary colour; the
            // choice by quarter below starts only from the second cycle.
            if (iterations == 0) {
                canvas.drawColor(primaryColor);
            } else if (segmentStart >= 0 && segmentStart < 25) {
                // Четыре стадии: 0->25 - четвертый цвет, 25->50 - первый цвет, 50->75 - второй цвет, 75->100 - третий цвет
                canvas.drawColor(quaternaryColor);
            } else if (segmentStart >= 25 && segmentStart < 50) {
                canvas.drawColor(primaryColor);
            } else if (segmentStart >= 50 && segmentStart < 75) {
                canvas.drawColor(secondaryColor);
            } else {
                canvas.drawColor(tertiaryColor);
            }

            // Поверх фона рисуем расширяющиеся круги следующих цветов
            if (segmentStart >= 0 && segmentStart <= 25) {
                // Each circle grows over 50 units of segmentStart (1000 ms), mapped to a 0–1
                // scale. For example, at segmentStart 10 the primary circle is at 0.7 and the
                // secondary at 0.2. Later calls paint over earlier ones, so the order of these
                // blocks sets the stacking.
                drawSegment(canvas, cx, cy, primaryColor, (segmentStart + 25) * 2 / 100);
            }
            if (segmentStart >= 0 && segmentStart <= 50) {
                drawSegment(canvas, cx, cy, secondaryColor, segmentStart * 2 / 100);
            }
            if (segmentStart >= 25 && segmentStart <= 75) {
                drawSegment(canvas, cx, cy, tertiaryColor, (segmentStart - 25) * 2 / 100);
            }
            if (segmentStart >= 50 && segmentStart <= 100) {
                drawSegment(canvas, cx, cy, quaternaryColor, (segmentStart - 50) * 2 / 100);
            }
            if (segmentStart >= 75 && segmentStart <= 100) {
                drawSegment(canvas, cx, cy, primaryColor, (segmentStart - 75) * 2 / 100);
            }

            if (progress > 0 && drawTriggerWhileFinishing) {
                // Рисуем круг прогресса поверх затухающего слоя
                canvas.restoreToCount(restoreCount);
                restoreCount = canvas.save();
                canvas.clipRect(bounds);
                drawProgressCircle(canvas, cx, cy);
            }

            // Requests the next frame, so the animation keeps going without any outside calls.
            ViewCompat.postInvalidateOnAnimation(view);
        } else { // running == false
            // Outside the animation, only a pull progress in the range (0, 1] draws anything.
            if (progress > 0 && progress <= 1.0f) {
                drawProgressCircle(canvas, cx, cy);
            }
        }
        canvas.restoreToCount(restoreCount);
    }

    // Отрисовка круга прогресса
    private void drawProgressCircle(Canvas canvas, int cx, int cy) {
        paint.setColor(primaryColor);
        // The radius is cx scaled by progress; for example, cx 360 and progress 0.5 give a radius
        // of 180.
        canvas.drawCircle(cx, cy, cx * progress, paint);
    }

    // Отрисовка сегмента
    private void drawSegment(Canvas canvas, float cx, float cy, int color, float next) {
        paint.setColor(color);
        canvas.save();
        // Moves the origin to the centre so the scale below grows the circle around that point.
        // The unscaled radius is cx, and the save/restore pair keeps the transform from carrying
        // over to later segments.
        canvas.translate(cx, cy);
        float interpolatedValue = interpolator.getInterpolation(next);
        canvas.scale(interpolatedValue, interpolatedValue);
        canvas.drawCircle(0, 0, cx, paint);
        canvas.restore();
    }

    void setBounds(int left, int top, int right, int bottom) {
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
    }
}
