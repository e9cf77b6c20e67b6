/*
 * Checks that the footer stacks its items in the order they were added. Each item's delegate wraps
 * the item's view in a new frame and inserts that frame into the footer's container at the given
 * position, then calls reapplyPadding. The test adds three views 10, 20 and 30 pixels tall. It
 * measures the container at an exact 400-pixel width with no height limit and lays it out. It then
 * expects each item's offset to be the sum of the heights of the items before it.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The footer keeps one frame per item, in the items' order, each around the item's view.
 */
@RunWith(RobolectricTestRunner.class)
public class FooterContainerTest {

    /** Footer items of a list; each is put into the container in a frame of its own. */
    enum Part implements FooterItems.Item {
        /**
         * The three constants are added in this order, so their offsets should rise in the same
         * order.
         */
        TOP, MIDDLE, BOTTOM;

        @Override
        public FooterItems.Delegate getDelegate() {
            // Each call returns a new delegate; the container ends up holding one frame per item
            // rather than the item views themselves.
            return new FooterItems.Delegate() {
                @Override
                public void attachView(FooterContainer<?> container, View view, int position) {
                    FrameLayout frame = new FrameLayout(view.getContext());
                    frame.addView(view);
                    container.getContainer().addView(frame, position);
                    container.reapplyPadding();
                }
            };
        }
    }

    /**
     * The callback returns true unconditionally, so these tests never have the footer disabled.
     */
    private final FooterContainer<Part> footer = new FooterContainer<>(RuntimeEnvironment.application,
            new FooterContainer.FooterCallback() {
                @Override
                public boolean isFooterEnabled() {
                    return true;
                }
            });

    /**
     * The layout params fix each view's height, which is what the enclosing frame measures to.
     */
    private static View viewOfHeight(int height) {
        View view = new View(RuntimeEnvironment.application);
        view.setLayoutParams(new FrameLayout.LayoutParams(100, height));
        return view;
    }

    @Test
    public void anItemStartsBelowAllTheItemsBeforeIt() {
        footer.addItem(viewOfHeight(10), Part.TOP);
        footer.addItem(viewOfHeight(20), Part.MIDDLE);
        footer.addItem(viewOfHeight(30), Part.BOTTOM);
        ViewGroup container = footer.getContainer();
        // The unspecified height lets the container take the whole stack of 10 + 20 + 30 = 60
        // pixels; measure and layout run before any offset is read.
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());

        // TOP starts at 0, MIDDLE at 0 + 10 = 10, and BOTTOM at 10 + 20 = 30.
        assertEquals(0, footer.getOffsetOf(Part.TOP));
        assertEquals(10, footer.getOffsetOf(Part.MIDDLE));
        assertEquals(30, footer.getOffsetOf(Part.BOTTOM));
    }
}
