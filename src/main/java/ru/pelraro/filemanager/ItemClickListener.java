package ru.pelraro.filemanager;

/**
 * Told which item of a browser list (a folder of the gallery) was tapped.
 */
public interface ItemClickListener<T> {

    void onItemClick(T item);
}
