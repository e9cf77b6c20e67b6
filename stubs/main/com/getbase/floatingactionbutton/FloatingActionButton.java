// Stand-in for the floating action button of a fork of getbase's floatingactionbutton library,
// called by obfuscated member names that the served com.getbase:floatingactionbutton:1.10.1 does
// not have. A plain image button: its title is its content description and its normal colour its
// background; the pressed, disabled and ripple colours and the size, drawn by the library, are
// left out.
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    private boolean expandable = true;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setTitle(String). */
    public void a(String title) {
        setContentDescription(title);
    }

    /** setIconDrawable(Drawable). */
    public void a(Drawable icon) {
        setImageDrawable(icon);
    }

    /** setSize(int). */
    public void a(int size) {
    }

    /** setColorNormalResId(int). */
    public void b(int colorResId) {
        setBackgroundColor(getResources().getColor(colorResId));
    }

    /** setColorPressedResId(int). */
    public void d(int colorResId) {
    }

    /** setColorRipple(int). */
    public void f(int color) {
    }

    /** setColorDisabledResId(int). */
    public void g(int colorResId) {
    }

    /** Whether this button, as a menu's main button, may expand the menu. */
    public void b(boolean expandable) {
        this.expandable = expandable;
    }

    boolean isExpandable() {
        return expandable;
    }
}
