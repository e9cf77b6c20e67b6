package ru.pelraro.fragments.adapter;

/**
 * A placement whose items are merged into the list by their values when the data changes,
 * instead of being put at fixed positions again.
 */
public interface MergingStrategy extends PositionStrategy {
}
