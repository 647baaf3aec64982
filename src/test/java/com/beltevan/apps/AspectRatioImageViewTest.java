/*
 * Checks, under Robolectric, how AspectRatioImageView measures itself around a 200 by 100
 * drawable. Along a limited axis the other side follows the drawable's 2:1 ratio, an ancestor
 * found by id can cap the size to a fraction of its own, and a drawable with no intrinsic size is
 * measured as a plain image.
 */
package com.beltevan.apps;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** AspectRatioImageView sizes itself from its drawable, within an ancestor's share. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The ancestor id and its width and height fractions are added only when ancestor is true, so
     * the other tests get no ancestor cap.
     */
    private static AspectRatioImageView view(String limit, String widthRatio, String heightRatio, boolean ancestor) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectLimit, limit);
        if (ancestor) {
            attrs.addAttribute(R.attr.aspectRatioParent, "@id/recycler")
                    .addAttribute(R.attr.aspectRatioWidth, widthRatio)
                    .addAttribute(R.attr.aspectRatioHeight, heightRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST specs are upper bounds, so the view may come out smaller than either.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void limitsFollowTheDrawablesRatio() {
        AspectRatioImageView width = view("width", null, null, false);
        measure(width, 300, 1000);
        // Width limit: 300 wide at 2:1 gives 300 / 2 = 150 high.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null, false);
        measure(height, 1000, 50);
        // Height limit: 50 high gives 50 × 2 = 100 wide.
        assertEquals(100, height.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null, null, false);
        measure(both, 300, 300);
        // With both limits at 300 by 300 the width binds, since 150 high fits under 300.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void theAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // These 400 by 400 layout params are the size the fractions are taken of.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView both = view("width|height", "0.5", "0.5", true);
        ancestor.addView(both);
        measure(both, 300, 300);
        // Half of 400 caps the width at 200, below the 300 allowed, and 2:1 then gives 100 high.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aDrawableWithNoSizeIsMeasuredAsAPlainImage() {
        AspectRatioImageView view = view("width|height", null, null, false);
        view.setImageDrawable(new ColorDrawable(0xff0000ff));
        // A ColorDrawable has no intrinsic size, so with EXACTLY specs the view takes the full 300
        // by 300.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}
