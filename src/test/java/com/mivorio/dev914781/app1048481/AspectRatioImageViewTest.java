/*
 * Checks how AspectRatioImageView sizes a 100x50 drawable, a 2:1 picture, under exact measure
 * specs. view() builds each view from an attribute set, and the tests measure it and compare the
 * measured sizes. The sizes are checked first against the box alone, then under a width cap taken
 * from an ancestor named by referenceView.
 */
package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Builds the view with adjust set and reads the rest of more as name/value pairs; any name
     * other than widthRatio is taken as referenceView.
     */
    private static AspectRatioImageView view(String adjust, String... more) {
        Context c = RuntimeEnvironment.getApplication();
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2) {
            b.addAttribute("widthRatio".equals(more[i]) ? R.attr.widthRatio : R.attr.referenceView, more[i + 1]);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(c, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        v.setImageDrawable(d);
        return v;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidthAndBothFitTheBox() {
        // Width 300 and the 2:1 drawable give a height of 300 * 50 / 100 = 150, whatever the exact
        // height of 999.
        AspectRatioImageView h = view("1");
        h.measure(exactly(300), exactly(999));
        assertEquals(150, h.getMeasuredHeight());

        AspectRatioImageView both = view("3");
        both.measure(exactly(300), exactly(200));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheSpaceAndAMissingOneIsIgnored() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.list);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // widthRatio 0.5 of the 400 wide list ancestor caps the width at 200, so the expected
        // height is 200 * 50 / 100 = 100.
        AspectRatioImageView capped = view("1", "widthRatio", "0.5", "referenceView", "@android:id/list");
        parent.addView(capped);
        capped.measure(exactly(300), exactly(999));
        assertEquals(100, capped.getMeasuredHeight());

        AspectRatioImageView missing = view("1", "widthRatio", "0.5", "referenceView", "@android:id/empty");
        // attached to a window, so the walk up the parents reaches the view root, which is no View
        Robolectric.buildActivity(Activity000.class).setup().get().setContentView(missing);
        missing.measure(exactly(300), exactly(999));
        // No ancestor has that id, so no cap applies and the height is 150, as for the uncapped
        // view.
        assertEquals(150, missing.getMeasuredHeight());
    }
}
