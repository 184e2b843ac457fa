package com.mivorio.dev842139.app1022815;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A class to implement an image view that maintains its aspect ratio as it resizes.
 * Can also resize its width or height automatically to fit the drawable the image
 * view is displaying and/or set a maximum width/height according to a ratio of the size
 * of an ancestor view with a given resource id.
 * The maximum dimensions are obtained from the layout params of that ancestor (or its
 * measured size), minus the padding within this view; so make sure the ancestor is sized
 * correctly before trying to use this feature.
 * A widthRatio value of 0.8 would set a maximum value of 80% of the width of the ancestor.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitHeightToWidth;
    private final boolean fitWidthToHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray array =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The attribute is a bit set. Bit 1 fits the height to the width, bit 2 fits the width to
        // the height, and a value of 3 sets both.
        int resizeToFit = array.getInt(R.styleable.AspectRatioImageView_resizeToFit, 0);
        fitHeightToWidth = (resizeToFit & 1) == 1;
        fitWidthToHeight = (resizeToFit & 2) == 2;
        // NO_ID means no ancestor was given, which turns off the size cap below.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Sizes from here on exclude padding. Padding is added back whenever an EXACTLY spec is
        // built.
        double newWidthSize = widthSize - hPadding;
        double newHeightSize = heightSize - vPadding;
        // The ancestor walk only runs when a ratio differs from 1. With both ratios at 1 the cap
        // is skipped even if an id is set.
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent vp = getParent();
            while (vp != null) {
                View view = (View) vp;
                if (view.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is used as it is. MATCH_PARENT, WRAP_CONTENT and
                        // 0 fall back to the measured width, which can still be 0. Example: a
                        // width of 500, ratio 0.8 and padding 20 give wMax 380.
                        double w = lp.width > 0 ? lp.width : view.getMeasuredWidth();
                        double wMax = w * widthRatio - hPadding;
                        double h = lp.height > 0 ? lp.height : view.getMeasuredHeight();
                        double hMax = h * heightRatio - vPadding;
                        // A cap of zero or less is ignored, so an unmeasured ancestor cannot
                        // shrink this view to nothing.
                        if (wMax > 0 && newWidthSize > wMax) {
                            newWidthSize = wMax;
                        }
                        if (hMax > 0 && newHeightSize > hMax) {
                            newHeightSize = hMax;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even if it has no layout
                    // params.
                    break;
                }
                vp = view.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (fitHeightToWidth && fitWidthToHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report zero or less, so they keep the
                // default measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    final double wScaleRatio = Math.abs(newWidthSize / intrinsicWidth);
                    final double hScaleRatio = Math.abs(newHeightSize / intrinsicHeight);
                    // The smaller scale keeps the drawable inside both bounds. Example: a 200x100
                    // drawable in a 300x300 area gives scales of 1.5 and 3, so the view is
                    // 300x150.
                    final double scaleRatio = Math.min(wScaleRatio, hScaleRatio);
                    // Adding .5 before the cast rounds non-negative values to the nearest pixel.
                    final int w = (int) (intrinsicWidth * scaleRatio + .5);
                    final int h = (int) (intrinsicHeight * scaleRatio + .5);
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(w + hPadding, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(h + vPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeightToWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Example: a width of 300 and a 200x100 drawable give a height of 150.
                    double h = newWidthSize * d.getIntrinsicHeight() / intrinsicWidth;
                    int hRounded = (int) (h + .5);
                    super.onMeasure(widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(hRounded + vPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidthToHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double w = newHeightSize * d.getIntrinsicWidth() / intrinsicHeight;
                    int wRounded = (int) (w + .5);
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(wRounded + hPadding, View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
