package ru.pelraro.fragments.adapter;

/**
 * A row of a merged list that is ordered by a time (the send date of a mail, in milliseconds)
 * instead of its value.
 */
public class PanelHost<T extends Comparable> extends ListItem<T> {

    private final long time;

    public PanelHost(int position, int listIndex, T value, long time) {
        super(position, listIndex, value);
        this.time = time;
    }

    @Override
    protected Comparable getSortKey() {
        return time;
    }
}
