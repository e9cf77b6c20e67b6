package ru.pelraro.fragments;

import android.content.Context;

/**
 * The state of a plate kept in the default shared preferences under keys made from its name.
 */
public class PersistentPlateState extends PlateState {

    public PersistentPlateState(Context context, String prefName) {
        super(context, prefName);
    }
}
