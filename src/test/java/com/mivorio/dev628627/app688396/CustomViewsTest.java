/*
 * Builds the app's custom views directly from attribute sets under Robolectric and checks their
 * behaviour. The aspect-ratio image view sizes itself from the proportions of its drawable. The
 * tintable image view turns its tint attribute into a colour filter and drops the filter again
 * when the tint is null. The sliding panel hides itself once its fade animation ends.
 */
package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The adjust attribute sets which side the view recomputes. The drawable is 200 by 100, a 2:1
     * ratio, and both measure specs are exactly 300.
     */
    private AspectRatioImageView measured(String adjust) {
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(exactly300, exactly300);
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        AspectRatioImageView both = measured("width|height");
        assertEquals(300, both.getMeasuredWidth());
        // With width|height the width stays at 300 and the height follows the ratio: 300 / 2 =
        // 150.
        assertEquals(150, both.getMeasuredHeight());
        AspectRatioImageView height = measured("height");
        // With height alone the measured height stays at 300 and the width becomes 300 × 2 = 600,
        // which is larger than the exact spec.
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromXmlAndClears() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
        // A tint given in XML becomes a SRC_IN colour filter of that colour.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelHidesWhenItsFadeEnds() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        // The listener's end handler is called directly with a null animation; the panel ends up
        // GONE without any animation running.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
