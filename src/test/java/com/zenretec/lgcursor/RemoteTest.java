package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTv;

/** Jobs run on a connected TV, each through the screen's own controls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private StandInTv tv;
    private Screen screen;

    @Before public void connect() throws Exception {
        tv = new StandInTv("10.77.0.2", "Living Room TV", true);
        screen = new Screen();
        screen.connectByIp("10.77.0.2", "Connect by IP");
        screen.awaitShows("Connected • move the ball to point on your TV");
    }

    @After public void off() throws Exception { tv.close(); }

    /**
     * Waits for the TV to record this exact event string, for example "button HOME at 960,540".
     */
    private void awaitTv(String event) { Screen.await(event, () -> tv.did(event)); }

    /** Holds the joystick fully to the right for five ticks and returns how far the TV pointer went. */
    private double holdRight(JoystickView stick) {
        // A touch at the right edge and mid-height gives full right tilt with no vertical part.
        // The down plus one idle yields the first move, and four 33 ms ticks yield the other four,
        // which is why the wait is for moves + 5.
        double start = tv.x;
        long moves = tv.count("pointer moved");
        Screen.touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth(), stick.getHeight() / 2f);
        Screen.idle();
        for (int tick = 0; tick < 4; tick++) Screen.idleFor(33);
        Screen.await("five moves", () -> tv.count("pointer moved") == moves + 5);
        Screen.touch(stick, MotionEvent.ACTION_UP, stick.getWidth(), stick.getHeight() / 2f);
        return tv.x - start;
    }

    /**
     * At 1.00×, five moves carry the pointer about 133 px right with y fixed at 540. At 2.00×, the
     * same hold goes about 266 px. After release, 500 ms of clock plus 200 ms of real time add no
     * moves.
     */
    @Test public void joystickMovesThePointerAtTheSliderSpeed() {
        JoystickView stick = screen.first(JoystickView.class);
        assertEquals(133, holdRight(stick), 1);
        assertEquals(540, tv.y, 0);
        SeekBar speed = screen.first(SeekBar.class);
        Screen.touch(speed, MotionEvent.ACTION_DOWN, speed.getWidth(), 1);
        Screen.touch(speed, MotionEvent.ACTION_UP, speed.getWidth(), 1);
        assertTrue(screen.shows("2.00×"));
        assertEquals(266, holdRight(stick), 1);
        long moves = tv.count("pointer moved");
        Screen.idleFor(500);
        Screen.sleep(200);
        assertEquals("released stick stops", moves, tv.count("pointer moved"));
    }

    /**
     * A 100 ms still tap on the ball and a tap on Click each click where the pointer is, and
     * neither one moves it.
     */
    @Test public void tapOnTheBallAndClickButtonClickAtThePointer() {
        JoystickView stick = screen.first(JoystickView.class);
        float x = stick.getWidth() / 2f, y = stick.getHeight() / 2f;
        Screen.touch(stick, MotionEvent.ACTION_DOWN, x, y);
        Screen.idleFor(100);
        Screen.touch(stick, MotionEvent.ACTION_UP, x, y);
        screen.tap("Click at pointer");
        Screen.await("two clicks", () -> tv.count("click at 960,540") == 2);
        assertEquals(0, tv.count("pointer moved"));
    }

    /**
     * Waits for the TV's starting volume of 10 before tapping. Two + taps and one − tap leave 11
     * on both sides, and Mute and Unmute swap the labels back and forth.
     */
    @Test public void volumeStepsAndMuteFollowTheTv() {
        screen.awaitShows("10");
        screen.tap("+");
        screen.tap("+");
        screen.awaitShows("12");
        screen.tap("−");
        screen.awaitShows("11");
        assertEquals(11, tv.volume);
        screen.tap("Mute");
        Screen.await("muted", () -> screen.shows("Muted") && screen.shows("Unmute"));
        assertTrue(tv.muted);
        screen.tap("Unmute");
        Screen.await("unmuted", () -> screen.shows("11") && screen.shows("Mute"));
        assertFalse(tv.muted);
    }

    /**
     * Each control maps to a button name, with OK sending ENTER. Scroll up and Scroll down send dy
     * −1 and dy 1.
     */
    @Test public void homeBackNavigationAndScrollReachTheTv() {
        screen.tap("⌂  Home");
        screen.tap("‹  Back");
        screen.tap("Navigation & scroll");
        for (String arrow : new String[] {"↑", "←", "OK", "→", "↓", "Scroll up", "Scroll down"}) {
            Screen.tapInDialog(arrow);
        }
        for (String button : new String[] {"HOME", "BACK", "UP", "LEFT", "ENTER", "RIGHT", "DOWN"}) {
            awaitTv("button " + button + " at 960,540");
        }
        awaitTv("scroll 0,-1 at 960,540");
        awaitTv("scroll 0,1 at 960,540");
    }

    @Test public void appearanceOpensTheTvSettings() {
        screen.tap("Appearance  ↗");
        Screen.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitTv("launched com.palm.app.settings");
    }

    /**
     * With joystick output and a Wi-Fi search both running, pause stops the output: 7 s of clock
     * add no moves past 2. The dialog still reads Searching…, so no result was posted. Stop and
     * destroy then close both sockets.
     */
    @Test public void leavingTheScreenStopsOutputAndSearchThenCloses() {
        JoystickView stick = screen.first(JoystickView.class);
        screen.openConnectionDialog();
        Screen.tapInDialog("Find TVs on Wi-Fi");
        Screen.touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth(), stick.getHeight() / 2f);
        Screen.idleFor(33);
        Screen.await("two moves", () -> tv.count("pointer moved") == 2);
        screen.controller.pause();
        for (int i = 0; i < 14; i++) { Screen.idleFor(500); Screen.sleep(100); }
        assertEquals(2, tv.count("pointer moved"));
        assertTrue(Screen.find(Screen.dialog().getWindow().getDecorView(), "Searching for LG TVs…") != null);
        screen.controller.stop().destroy();
        awaitTv("control closed");
        awaitTv("pointer closed");
    }

    /**
     * Losing the pointer socket disables Click but keeps volume. Losing the control socket
     * disables volume too and blanks its value to —.
     */
    @Test public void pointerLossThenTvClosingAreReported() {
        tv.dropPointer();
        screen.awaitShows("Pointer disconnected. Tap Connect to reconnect.");
        assertFalse(screen.view("Click at pointer").isEnabled());
        assertTrue(screen.view("Mute").isEnabled());
        tv.dropControl();
        screen.awaitShows("TV disconnected. Tap Connect to reconnect.");
        assertFalse(screen.view("Mute").isEnabled());
        assertTrue(screen.shows("—"));
    }
}
