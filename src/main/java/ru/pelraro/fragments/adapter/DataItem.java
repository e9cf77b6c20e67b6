package ru.pelraro.fragments.adapter;

/**
 * A row holder of a child adapter inside a composite adapter: it is told the offset of its
 * adapter's view types and ids, and the position of its item inside its own adapter.
 */
public interface DataItem {

    void bindPosition(int position);

    void setIdOffset(int offset);
}
