package ru.pelraro.fragments.adapter;

/**
 * Told which list position the mail pager is showing.
 */
public interface PositionTracker {
    void setPosition(int position);
}
