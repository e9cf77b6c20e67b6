/*
 * Wraps an id, a list position and a comparable value into a new ListItem.
 */
package ru.pelraro.fragments.adapter;

public class PlateValueFactory {
    public ListItem<?> create(StrategyPositionConverter.DelegatingAdapter config, int id, int position, Comparable value) {
        return new ListItem<>(id, position, value);
    }
}
