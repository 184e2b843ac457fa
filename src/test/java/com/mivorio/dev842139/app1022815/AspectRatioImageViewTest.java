/*
 * Checks AspectRatioImageView's measuring under Robolectric. Each test inflates a view from a
 * built attribute set holding resizeToFit, parentViewId and widthRatio, gives it a 200x100
 * drawable, measures it with EXACTLY or UNSPECIFIED specs, and asserts the measured size. The
 * expected numbers follow from the drawable's 2:1 shape.
 */
package com.mivorio.dev842139.app1022815;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * An UNSPECIFIED spec lets the view choose that dimension itself.
     */
    private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    /** The view as a layout inflates it, with the given attributes, showing a 200x100 drawable. */
    private AspectRatioImageView view(String resizeToFit, String parentViewId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // A null argument leaves that attribute out of the set altogether.
        if (resizeToFit != null) builder.addAttribute(R.attr.resizeToFit, resizeToFit);
        if (parentViewId != null) builder.addAttribute(R.attr.parentViewId, parentViewId);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        // Intrinsic size 200x100, so every fitted size keeps width = 2 × height.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fitBitsSizeTheViewToTheDrawable() {
        AspectRatioImageView heightToWidth = view("1", null, null);
        heightToWidth.measure(exactly(300), UNSPECIFIED);
        // 300 wide gives 300 × 100 / 200 = 150 high.
        assertEquals(150, heightToWidth.getMeasuredHeight());

        AspectRatioImageView widthToHeight = view("2", null, null);
        widthToHeight.measure(UNSPECIFIED, exactly(150));
        // 150 high gives 150 × 200 / 100 = 300 wide.
        assertEquals(300, widthToHeight.getMeasuredWidth());

        AspectRatioImageView both = view("3", null, null);
        // Both sides fixed at 300: the width stays 300 and the height shrinks to 150 to keep the
        // 2:1 shape.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheIdAndARatioCapsTheSize() {
        AspectRatioImageView capped = view("1", "@android:id/list", "0.5");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.list);
        // Width 200 is the figure the cap is computed from; the height of 400 plays no part in
        // this check.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        ancestor.addView(capped);
        capped.measure(exactly(300), UNSPECIFIED);
        // The width is capped at 200 * 0.5 = 100, so the height fitted to it is 50.
        assertEquals(50, capped.getMeasuredHeight());
    }

    @Test
    public void noAttributesKeepTheDefaultMeasuring() {
        AspectRatioImageView plain = view(null, null, null);
        plain.measure(exactly(300), UNSPECIFIED);
        // No resizeToFit: the UNSPECIFIED height takes the drawable's intrinsic 100, not a fitted
        // 150.
        assertEquals(100, plain.getMeasuredHeight());
    }
}
