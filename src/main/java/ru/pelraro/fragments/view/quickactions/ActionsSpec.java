package ru.pelraro.fragments.view.quickactions;

import android.view.View;

/**
 * The quick actions of one list row: how many there are, the pool their button views come from,
 * and how each button is bound.
 */
public interface ActionsSpec {

    QuickActionsAdapter.ViewPool getViewPool();

    int getCount();

    void bind(View view, int position);
}
