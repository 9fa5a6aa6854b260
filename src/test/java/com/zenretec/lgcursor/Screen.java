package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user would: launched from the manifest, by its own controls. */
final class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Screen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    View root() { return activity.getWindow().getDecorView(); }

    /** Runs the main looper until the condition holds; network threads post to it. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves Robolectric's clock in small steps, with real time between them for the network
     * threads, until the condition holds or 30 s of that clock have passed.
     */
    static void stepClockUntil(BooleanSupplier condition) {
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            idleFor(100);
            sleep(30);
        }
    }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The view showing exactly this text under root; null when none. */
    static <T extends View> T find(View root, String text) {
        @SuppressWarnings("unchecked") T found = (T) first(root, View.class,
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        return found;
    }

    <T extends View> T view(String text) {
        T found = find(root(), text);
        assertNotNull("no view reads " + text, found);
        return found;
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static <T extends View> T inDialog(String text) {
        T found = find(dialog().getWindow().getDecorView(), text);
        assertNotNull("no dialog view reads " + text, found);
        return found;
    }

    void tap(String text) {
        assertTrue(text + " is disabled", view(text).isEnabled());
        view(text).performClick();
        idle();
    }

    static void tapInDialog(String text) {
        inDialog(text).performClick();
        idle();
    }

    static void tapDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    void openConnectionDialog() {
        for (String label : new String[] {"Connect to TV", "Connect / choose TV",
                "Connecting… / options", "TV connection"}) {
            if (shows(label)) { tap(label); return; }
        }
        throw new AssertionError("no connection button");
    }

    /** Types the address into the connection dialog's field and taps its connect button. */
    void connectByIp(String address, String button) {
        openConnectionDialog();
        first(dialog().getWindow().getDecorView(), EditText.class).setText(address);
        tapInDialog(button);
    }

    boolean shows(String text) { return find(root(), text) != null; }

    void awaitShows(String text) { await(text, () -> shows(text)); }

    <T extends View> T first(Class<T> type) { return first(root(), type); }

    static <T extends View> T first(View root, Class<T> type) { return first(root, type, v -> true); }

    /** The first view of this type under root, depth first, that matches; null when none. */
    static <T extends View> T first(View root, Class<T> type, Predicate<View> match) {
        if (type.isInstance(root) && match.test(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One touch event on the view at (x, y), as the screen would deliver it. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
