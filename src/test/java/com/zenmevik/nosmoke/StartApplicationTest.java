/*
 * Checks the splash screen: its root view keeps the screen on, and only an ACTION_DOWN on it
 * starts NoSmokeAct and finishes the splash.
 */
package com.zenmevik.nosmoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApplicationTest {

    private final StartApplication splash = Robolectric.buildActivity(StartApplication.class).setup().get();
    /**
     * Declared after splash, so the view is looked up in the already built activity.
     */
    private final View root = splash.findViewById(R.id.splashId);

    @Test
    public void splashKeepsTheScreenOn() {
        assertTrue(root.getKeepScreenOn());
    }

    @Test
    public void onlyAPressOpensTheMainScreen() {
        // The root consumes moves and releases as well, returning true, yet they start nothing.
        assertTrue(root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0)));
        assertTrue(root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0)));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        assertTrue(root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NoSmokeAct.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
