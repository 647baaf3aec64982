/*
 * An ImageView that re-measures itself so its drawable keeps its own width-to-height proportion,
 * optionally capped by a fraction of a chosen ancestor's size. The constructor reads a two-bit
 * limit mask, an ancestor id and two ratios from styled attributes. onMeasure first shrinks the
 * available content size to the ancestor cap. It then derives the free dimension from the
 * drawable's intrinsic size and hands ImageView EXACTLY specs with the padding added back.
 */
package com.beltevan.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean limitWidth;
    private final boolean limitHeight;
    /**
     * Id of an ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height allowed for this view; they default to 1.0, and
     * the cap applies only when either ratio differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.AspectRatioAttrs.AspectRatioImageView, defStyle, 0);

        // bit 1 limits the width, bit 2 limits the height
        limitWidth = (a.getInt(0, 0) & 1) == 1;
        limitHeight = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, View.NO_ID);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        // The TypedArray is recycled right after the last read and must not be touched afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // These are content sizes with padding removed; each branch below adds the padding back
        // when it builds a spec.
        double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

            View parent = (View) getParent();

            // Walks up the parent chain until it finds the ancestor with the configured id; only
            // the first match is used.
            while (parent != null) {

                if (parent.getId() == parentViewId) {

                    ViewGroup.LayoutParams lparams = parent.getLayoutParams();

                    if (lparams != null) {

                        // A fixed layout size is preferred over the measured size. For example,
                        // width 400, ratio 0.5 and padding 20 gives a limit of 180.
                        double widthLimit = lparams.width > 0 ? (lparams.width * widthRatio) - hPadding :
                            (parent.getMeasuredWidth() * widthRatio) - hPadding;
                        double heightLimit = lparams.height > 0 ? (lparams.height * heightRatio) - vPadding :
                            (parent.getMeasuredHeight() * heightRatio) - vPadding;

                        // Limits only ever shrink the size, and a non-positive limit (as when the
                        // ancestor has not been measured yet) is ignored.
                        if (widthLimit > 0 && finalWidth > widthLimit) {
                            finalWidth = widthLimit;
                        }

                        if (heightLimit > 0 && finalHeight > heightLimit) {
                            finalHeight = heightLimit;
                        }
                    }

                    break;

                }

                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            if (limitWidth && limitHeight) {

                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report non-positive values, so they fall
                // through to plain ImageView measuring.
                if (dWidth > 0 && dHeight > 0) {

                    // The smaller factor makes the drawable fit both bounds. For example, a
                    // 200x100 drawable in a 300x300 box gives min(1.5, 3) = 1.5, so the view is
                    // 300x150.
                    double scale = Math.min(Math.abs(finalWidth / dWidth), Math.abs(finalHeight / dHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(dWidth * scale + 0.5) + hPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(dHeight * scale + 0.5) + vPadding, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;

                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;

            }

            if (limitWidth) {

                double dWidth = d.getIntrinsicWidth();

                if (dWidth > 0) {

                    // The width spec is kept and the height follows the drawable's proportion. For
                    // example, width 300 with a 200x100 drawable gives a height of 150.
                    double finalDim = finalWidth * d.getIntrinsicHeight() / dWidth;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(finalDim + 0.5) + vPadding, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;

                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;

            }

            if (limitHeight) {

                double dHeight = d.getIntrinsicHeight();

                if (dHeight > 0) {

                    // This mirrors the width case. For example, height 150 with a 200x100 drawable
                    // gives a width of 300.
                    double finalDim = finalHeight * d.getIntrinsicWidth() / dHeight;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(finalDim + 0.5) + hPadding, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;

                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;

            }

            // With neither limit bit set, only ImageView's own measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            return;

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
