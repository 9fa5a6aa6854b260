package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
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
        assertTrue(screen.view("Connect to TV").isEnabled());
    }
}
