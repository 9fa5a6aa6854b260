/*
 * Checks the activity with no TV present: the launcher intent opens it with the TV controls off,
 * the speed slider's choice survives a relaunch, and the help, Appearance and Navigation dialogs
 * act as disconnected. Each test builds a new Screen, so every launch goes through the manifest's
 * launcher entry.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs that need no TV: the launch, the speed slider, the dialogs while disconnected. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Every listed label must be on screen, but only Connect to TV is enabled. The joystick is
     * found by its type because it carries no text.
     */
    @Test public void launcherOpensTheRemoteWithTvControlsDisabled() {
        Screen screen = new Screen();
        for (String text : new String[] {"LG Cursor", "Connect your LG TV", "Connect to TV",
                "Click at pointer", "Pointer speed", "1.00×", "VOLUME", "−", "Mute", "+",
                "⌂  Home", "‹  Back", "Navigation & scroll", "Pairing help & privacy"}) {
            assertTrue(text, screen.shows(text));
        }
        for (String control : new String[] {"Click at pointer", "−", "Mute", "+", "⌂  Home", "‹  Back"}) {
            assertFalse(control, screen.view(control).isEnabled());
        }
        assertFalse(screen.first(JoystickView.class).isEnabled());
        assertTrue(screen.view("Connect to TV").isEnabled());
    }

    /**
     * A down and an up at the same x make the SeekBar jump there: x 0 is the left end, and the
     * bar's width is the right end.
     */
    private static void slide(SeekBar bar, float x) {
        Screen.touch(bar, MotionEvent.ACTION_DOWN, x, 1);
        Screen.touch(bar, MotionEvent.ACTION_UP, x, 1);
    }

    /**
     * The left end reads 0.25× and the right end 2.00×. After destroy, a new launch shows 2.00×
     * with progress 175, so the value was stored outside the activity.
     */
    @Test public void pointerSpeedIsSavedAndRestored() {
        Screen screen = new Screen();
        SeekBar bar = screen.first(SeekBar.class);
        slide(bar, 0);
        assertTrue(screen.shows("0.25×"));
        slide(bar, bar.getWidth());
        assertTrue(screen.shows("2.00×"));
        screen.controller.pause().stop().destroy();
        Screen again = new Screen();
        assertTrue(again.shows("2.00×"));
        assertEquals(175, again.first(SeekBar.class).getProgress());
    }

    /**
     * The help dialog mentions Forget pairing. Confirming Appearance with no TV only shows a
     * toast, and the navigation dialog opens with its OK and Scroll up buttons disabled.
     */
    @Test public void dialogsWhileDisconnected() {
        Screen screen = new Screen();
        screen.tap("Pairing help & privacy");
        ShadowAlertDialog help = org.robolectric.Shadows.shadowOf((AlertDialog) Screen.dialog());
        assertEquals("Pairing help & privacy", help.getTitle().toString());
        assertTrue(help.getMessage().toString().contains("Use Forget pairing to clear access"));
        Screen.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        screen.tap("Appearance  ↗");
        Screen.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Connect to your TV first, or open Settings with your TV remote.",
                ShadowToast.getTextOfLatestToast());
        screen.tap("Navigation & scroll");
        assertFalse(Screen.inDialog("OK").isEnabled());
        assertFalse(Screen.inDialog("Scroll up").isEnabled());
    }
}
