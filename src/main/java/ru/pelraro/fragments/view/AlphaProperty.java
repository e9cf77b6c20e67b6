/*
 * Property animators go through get and set, which read and write the view's getAlpha and setAlpha
 * directly, under the name "alpha".
 */
package ru.pelraro.fragments.view;

import android.util.Property;
import android.view.View;

/**
 * A view's alpha as an animatable property.
 */
public class AlphaProperty extends Property<View, Float> {

    public AlphaProperty() {
        super(Float.class, "alpha");
    }

    @Override
    public Float get(View view) {
        return view.getAlpha();
    }

    @Override
    public void set(View view, Float value) {
        view.setAlpha(value);
    }
}
