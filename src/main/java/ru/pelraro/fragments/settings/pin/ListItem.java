package ru.pelraro.fragments.settings.pin;

import android.view.View;

/**
 * The dots of a PIN screen that show how many digits were typed: the first n dots are filled
 * (selected), the others empty.
 */
public class ListItem {

    private final View[] dots;
    private int filled;

    public ListItem(View root, int[] dotIds) {
        dots = new View[dotIds.length];
        for (int i = 0; i < dotIds.length; i++) {
            dots[i] = root.findViewById(dotIds[i]);
        }
    }

    public void setFilled(int count) {
        filled = Math.max(0, Math.min(count, dots.length));
        for (int i = 0; i < dots.length; i++) {
            if (dots[i] != null) {
                dots[i].setSelected(i < filled);
            }
        }
    }

    public void reset() {
        setFilled(0);
    }

    public void removeLast() {
        setFilled(filled - 1);
    }
}
