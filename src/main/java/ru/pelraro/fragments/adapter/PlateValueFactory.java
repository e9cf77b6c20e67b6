package ru.pelraro.fragments.adapter;

public class PlateValueFactory {
    public ListItem<?> create(AdapterPositionsBase.AdapterConfig config, int id, int position, Comparable value) {
        return new ListItem<>(id, position, value);
    }
}
