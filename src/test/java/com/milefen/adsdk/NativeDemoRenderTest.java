/*
 * Checks that `NativeDemoRender.createView` inflates its item view only once and returns that same
 * view on later calls. Before returning it, it detaches the view from any parent, so the view can
 * be added to a new container.
 */
package com.milefen.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeDemoRenderTest {

    @Test
    public void createViewInflatesTheNativeAdItemOnceAndDetachesItForReuse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeDemoRender render = new NativeDemoRender(activity);
        View view = render.createView(activity, 0);
        assertTrue(view instanceof FrameLayout);

        FrameLayout container = new FrameLayout(activity);
        container.addView(view);
        // The second call returns the same view and removes it from `container`, leaving the
        // container empty.
        assertSame(view, render.createView(activity, 0));
        assertNull(view.getParent());
        assertEquals(0, container.getChildCount());
    }
}
