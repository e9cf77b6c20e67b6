package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.Identifier;

/**
 * One row of a list put together from several adapters: which adapter (list) it comes from, its
 * position in that adapter, and the value it is ordered by when lists are merged. List 0 is the
 * root list (the mails); the others are inserted into it (banners, meta threads, plates).
 */
public class ListItem<T extends Comparable> implements Identifier<String> {

    private final int listIndex;
    private final T value;
    private int position;
    private String id;

    public ListItem(int position, int listIndex, T value) {
        this.position = position;
        this.listIndex = listIndex;
        this.value = value;
        this.id = listIndex + "/" + value;
    }

    public int getListIndex() {
        return listIndex;
    }

    /**
     * The same as the list index: the kind of row (1 for banners).
     */
    public int getType() {
        return listIndex;
    }

    public int getAdapterIndex() {
        return listIndex;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getItemIndex() {
        return position;
    }

    public T getValue() {
        return value;
    }

    /**
     * What rows are ordered by; the value unless a subclass orders by something else.
     */
    protected Comparable getSortKey() {
        return value;
    }

    /**
     * Orders by the sort keys; a row without a key comes first.
     */
    @SuppressWarnings("unchecked")
    public int compareWith(ListItem<?> other) {
        Comparable key = getSortKey();
        Comparable otherKey = other.getSortKey();
        if (key == null || otherKey == null) {
            return key == null ? (otherKey == null ? 0 : -1) : 1;
        }
        return key.compareTo(otherKey);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * The same row: the same list, value and position in its adapter (a row whose adapter item
     * moved has changed).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ListItem<?> that = (ListItem<?>) o;
        return listIndex == that.listIndex && position == that.position
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        return 31 * listIndex + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return "ListItem{list=" + listIndex + ", position=" + position + ", value=" + value + '}';
    }
}
