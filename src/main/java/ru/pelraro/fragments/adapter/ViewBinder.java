package ru.pelraro.fragments.adapter;

/**
 * The parts of a banner binder that put a loaded ad's content into the rows; they run after the
 * {@link ViewRegistry} parts that set the rows up.
 */
public class ViewBinder extends ViewRegistry {
}
