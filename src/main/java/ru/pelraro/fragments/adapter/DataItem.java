package ru.pelraro.fragments.adapter;

/**
 * A view holder of a part adapter inside a composite adapter: it learns the position of its item
 * within its own adapter and the offset its adapter's ids get in the composite one.
 */
public interface DataItem {

    void bindPosition(int position);

    void setIdOffset(int offset);
}
