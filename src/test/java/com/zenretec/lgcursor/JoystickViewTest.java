/*
 * Checks JoystickView on its own, laid out at 600 × 600, with a listener that records each onMove
 * pair and counts clicks. Touches go through Screen.touch, and time passes in 33 ms ticks of
 * Robolectric's clock, each tick giving the view one chance to report a move.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A 600 px joystick: full tilt at 0.74 × 282 px from the centre, the dead zone within 9% of that. */
@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest {
    private final List<double[]> moves = new ArrayList<>();
    private int clicks;
    private JoystickView stick;

    /**
     * Puts the view in a FrameLayout and lays it out by hand, so it has a size and a centre at
     * (300, 300) before the first touch.
     */
    @Before public void lay() {
        stick = new JoystickView(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(stick);
        stick.layout(0, 0, 600, 600);
        stick.setListener(new JoystickView.Listener() {
            public void onMove(double dx, double dy) { moves.add(new double[] {dx, dy}); }
            public void onClick() { clicks++; }
        });
    }

    private void ticks(int count) { for (int i = 0; i < count; i++) Screen.idleFor(33); }

    /**
     * A 14 px drag stays inside the dead zone, which is about 19 px (9% of 0.74 × 282 ≈ 208.7), so
     * three ticks send nothing. A drag 250 px straight up passes full tilt, and each of the next
     * three ticks reports dx 0 and dy −33. No tick reports after release.
     */
    @Test public void dragInsideTheDeadZoneSendsNothingThenSteers() {
        Screen.touch(stick, MotionEvent.ACTION_DOWN, 300, 300);
        Screen.touch(stick, MotionEvent.ACTION_MOVE, 314, 300);
        ticks(3);
        assertEquals(0, moves.size());
        Screen.touch(stick, MotionEvent.ACTION_MOVE, 300, 50);
        ticks(3);
        assertEquals(3, moves.size());
        assertEquals(0, moves.get(2)[0], 1e-9);
        assertEquals(-33, moves.get(2)[1], 1e-6);
        Screen.touch(stick, MotionEvent.ACTION_UP, 300, 50);
        ticks(3);
        assertEquals(3, moves.size());
        assertEquals("a drag is no click", 0, clicks);
    }

    /**
     * A release 2 px away with no wait clicks once, and a 700 ms hold does not. A disabled view
     * ignores both touches, and no tap ever sends a move.
     */
    @Test public void onlyAShortStillTapClicks() {
        Screen.touch(stick, MotionEvent.ACTION_DOWN, 300, 300);
        Screen.touch(stick, MotionEvent.ACTION_UP, 302, 301);
        assertEquals(1, clicks);
        Screen.touch(stick, MotionEvent.ACTION_DOWN, 300, 300);
        Screen.idleFor(700);
        Screen.touch(stick, MotionEvent.ACTION_UP, 300, 300);
        assertEquals("a long press is no click", 1, clicks);
        stick.setEnabled(false);
        Screen.touch(stick, MotionEvent.ACTION_DOWN, 300, 300);
        Screen.touch(stick, MotionEvent.ACTION_UP, 300, 300);
        assertEquals(1, clicks);
        assertTrue(moves.isEmpty());
    }
}
