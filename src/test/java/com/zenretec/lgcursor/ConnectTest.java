/*
 * Drives MainActivity through Screen against a StandInTv to check the connection lifecycle:
 * address checks, TLS pairing and storing it, the plaintext path, reconnecting with a saved key,
 * refusals, and disconnecting versus forgetting. Each test reads its results from toasts and
 * views, from events the TV records through did and count, and from the tv_pairings and
 * lg_cursor_ui preferences. The tv field is shared only so the @After hook can close whichever TV
 * the test left open.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTv;

/** Pairing, reconnecting, legacy TVs, disconnecting and forgetting. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private StandInTv tv;

    /**
     * Runs even when a test fails, so a listening TV never lingers into the next test. Tests that
     * never built one leave tv null.
     */
    @After public void off() throws Exception { if (tv != null) tv.close(); }

    /**
     * Reads the app's own private preferences file by name, which is the store the activity writes
     * pairings and the last host to.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test public void connectByIpPairsOverTlsAndRemembersTheTv() throws Exception {
        tv = new StandInTv("10.77.0.2", "Living Room TV", true);
        Screen screen = new Screen();
        screen.connectByIp("  ", "Connect by IP");
        assertEquals("Enter your TV's local IP address.", ShadowToast.getTextOfLatestToast());
        screen.connectByIp("8.8.8.8", "Connect by IP");
        assertEquals("Use the TV's private Wi-Fi or Ethernet IP address.", ShadowToast.getTextOfLatestToast());
        screen.connectByIp("10.77.0.2", "Connect by IP");
        screen.awaitShows("Connected • move the ball to point on your TV");
        assertTrue(tv.did("pairing approved"));
        assertTrue(tv.did("pointer connected"));
        assertTrue(screen.shows("LG TV · 10.77.0.2"));
        assertTrue(screen.view("Click at pointer").isEnabled());
        assertTrue(screen.view("Mute").isEnabled());
        // The saved key must be one the TV handed out, and the pin entry must be 64 characters
        // long, so both halves of the pairing are stored under this host.
        assertTrue(tv.keys.contains(prefs("tv_pairings").getString("key_10.77.0.2", null)));
        assertEquals(64, prefs("tv_pairings").getString("pin_10.77.0.2", "").length());
        // Builds a landscape configuration with width and height swapped, as turning the phone
        // would. Click staying enabled in the recreated window shows that the session survived the
        // change.
        Configuration upright = screen.activity.getResources().getConfiguration();
        Configuration turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        screen.controller.configurationChange(turned);
        assertTrue("turning the phone kept the TV", Screen.find(screen.controller.get().getWindow()
                .getDecorView(), "Click at pointer").isEnabled());
        // After the activity is destroyed, a fresh launch offers Connect / choose TV instead of
        // the first-run Connect to TV, so the remembered TV outlives the activity.
        screen.controller.pause().stop().destroy();
        assertTrue(new Screen().shows("Connect / choose TV"));
    }

    /**
     * A TV built with TLS off is reached over plain ws. Clicks still arrive there, and no pin
     * entry is saved for it.
     */
    @Test public void legacyTvWithoutTlsConnectsOnPort3000() throws Exception {
        tv = new StandInTv("10.77.0.3", "Old TV", false);
        Screen screen = new Screen();
        screen.connectByIp("10.77.0.3", "Connect by IP");
        screen.awaitShows("Connected • legacy local connection");
        assertTrue(tv.did("control connected on ws"));
        screen.tap("Click at pointer");
        Screen.await("click", () -> tv.did("click at 960,540"));
        assertNull(prefs("tv_pairings").getString("pin_10.77.0.3", null));
    }

    @Test public void reconnectUsesTheSavedKeyAndRefusesAChangedCertificate() throws Exception {
        tv = new StandInTv("10.77.0.2", "Living Room TV", true);
        Screen screen = new Screen();
        screen.connectByIp("10.77.0.2", "Connect by IP");
        screen.awaitShows("Connected • move the ball to point on your TV");
        // The second connect sends the saved key, and the TV registers it without prompting; a
        // prompt count of one proves that only the first pairing asked.
        screen.connectByIp("10.77.0.2", "Connect / reconnect");
        screen.awaitShows("Connected • move the ball to point on your TV");
        assertTrue(tv.did("registered known key"));
        assertEquals(1, tv.count("pairing prompt shown"));
        // Replaces the TV at the same address with a new instance. The saved pairing must refuse
        // it before any wss control connection, leaving the controls disabled.
        tv.close();
        tv = new StandInTv("10.77.0.2", "Living Room TV", true);
        screen.connectByIp("10.77.0.2", "Connect / reconnect");
        screen.awaitShows("TV certificate could not be verified. If this is your TV, forget it and pair again.");
        assertFalse(tv.did("control connected on wss"));
        assertFalse(screen.view("Mute").isEnabled());
    }

    /**
     * A rejected prompt ends the attempt with no controls. A TV that approves but denies pointer
     * access still enables volume, while Click stays off.
     */
    @Test public void refusedPromptAndRefusedPointerAreReported() throws Exception {
        tv = new StandInTv("10.77.0.2", "Living Room TV", true);
        tv.approve = false;
        Screen screen = new Screen();
        screen.connectByIp("10.77.0.2", "Connect by IP");
        screen.awaitShows("Pairing was rejected. Allow this phone on the TV or use Forget TV, then pair again.");
        assertFalse(screen.view("Mute").isEnabled());
        tv.approve = true;
        tv.pointerAccess = false;
        screen.connectByIp("10.77.0.2", "Connect / reconnect");
        screen.awaitShows("TV denied pointer access. Forget and pair again to renew permissions.");
        assertTrue(screen.view("Mute").isEnabled());
        assertFalse(screen.view("Click at pointer").isEnabled());
    }

    /**
     * The neutral button only disconnects: the TV sees the close, and the remembered-TV label
     * stays. The positive button forgets: the first-run texts return, and last_host, the key and
     * the pin are all removed.
     */
    @Test public void disconnectThenForgetPairing() throws Exception {
        tv = new StandInTv("10.77.0.2", "Living Room TV", true);
        Screen screen = new Screen();
        screen.connectByIp("10.77.0.2", "Connect by IP");
        screen.awaitShows("Connected • move the ball to point on your TV");
        screen.openConnectionDialog();
        Screen.tapDialogButton(AlertDialog.BUTTON_NEUTRAL);
        Screen.await("TV sees the close", () -> tv.did("control closed"));
        assertFalse(screen.view("Mute").isEnabled());
        assertTrue(screen.shows("Connect / choose TV"));
        screen.openConnectionDialog();
        Screen.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.shows("Connect to TV"));
        assertTrue(screen.shows("Connect your LG TV"));
        assertFalse(prefs("lg_cursor_ui").contains("last_host"));
        assertFalse(prefs("tv_pairings").contains("key_10.77.0.2"));
        assertFalse(prefs("tv_pairings").contains("pin_10.77.0.2"));
    }
}
