package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private StandInTv tv;

    @After public void off() throws Exception { if (tv != null) tv.close(); }

    @Test public void connectByIpPairsOverTlsAndRemembersTheTv() throws Exception {
        tv = new StandInTv("10.77.0.2", "Living Room TV", true);
        Screen screen = new Screen();
        screen.connectByIp("  ", "Connect by IP");
        assertEquals("Enter your TV's local IP address.", ShadowToast.getTextOfLatestToast());
        screen.connectByIp("8.8.8.8", "Connect by IP");
        assertEquals("Use the TV's private Wi-Fi or Ethernet IP address.", ShadowToast.getTextOfLatestToast());
        screen.connectByIp("10.77.0.2", "Connect by IP");
        Screen.await("pointer ready", () -> screen.shows("Connected · Pointer ready"));
        assertTrue(tv.did("pairing approved"));
        assertTrue(tv.did("pointer connected"));
        assertTrue(screen.shows("LG TV · 10.77.0.2"));
        assertTrue(screen.view("Click at pointer").isEnabled());
        assertTrue(screen.view("Mute").isEnabled());
        SharedPreferences pairings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("tv_pairings", Context.MODE_PRIVATE);
        assertTrue(tv.keys.contains(pairings.getString("key_10.77.0.2", null)));
        assertEquals(64, pairings.getString("pin_10.77.0.2", "").length());
        screen.controller.pause().stop().destroy();
        assertTrue(new Screen().shows("Connect / choose TV"));
    }
}
