package ru.pelraro.fragments.adapter;

/**
 * A placement of inserted items (banners, plates) that a {@link BannersAdapterWrapper} entry
 * carries.
 */
public interface PositionSelector extends PositionStrategy {
}
