/*
 * A text view that caches its height for each height spec. The first measure under a new spec runs
 * with the configured auto-fit setting and stores the result, then applyFit is called with
 * isFitEnabled(). Every measure afterwards pins that stored height exactly. autoFit is read from a
 * styled attribute in applyAttributes and defaults to true.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.pelraro.mailapp.AppResourceIds;

public class MeasuredMailItemTextView extends MeasuredHighlightedTextView {

      /**
       * Starts at -1 so the first onMeasure takes the caching branch.
       */
      private int lastHeightSpec = -1;
      private int measuredHeight;
      private boolean autoFit;

      public MeasuredMailItemTextView(Context context) {
          this(context, null);
      }

      public MeasuredMailItemTextView(Context context, AttributeSet attrs) {
          this(context, attrs, 0);
      }

      public MeasuredMailItemTextView(Context context, AttributeSet attrs, int defStyleAttr) {
          super(context, attrs, defStyleAttr);
      }

      @Override
      public void applyAttributes(Context context, AttributeSet attrs) {
          super.applyAttributes(context, attrs);

          TypedArray array = context.obtainStyledAttributes(attrs, AppResourceIds.StyleableAttrs.MeasuredMailItemTextView);
          if (array != null) {
              autoFit = array.getBoolean(0, true);
              array.recycle();
          }
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is measured once per height spec and reused afterwards
            if (lastHeightSpec != heightMeasureSpec) {
                // autoFit applies only to this measuring pass; afterwards applyFit is called again
                // with isFitEnabled().
                applyFit(autoFit);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                lastHeightSpec = heightMeasureSpec;
                measuredHeight = getMeasuredHeight();
                applyFit(isFitEnabled());
            }

            // The width still follows the caller's spec and only the height is pinned, so a change
            // of width alone keeps the cached height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
  }
