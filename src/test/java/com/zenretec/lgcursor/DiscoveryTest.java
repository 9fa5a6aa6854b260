/*
 * Checks Wi-Fi discovery from the connection dialog. With two TVs listening, it lists both and
 * connects to the tapped row; with none, it shows the not-found advice. Both tests share search,
 * which opens the dialog, taps Find and steps Robolectric's clock until the Searching text
 * disappears, for at most 300 steps of 100 ms.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTv;

/** Find TVs on Wi-Fi, from the connection dialog. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /** Taps Find and moves Robolectric's clock until the search has ended. */
    static View search(Screen screen) {
        screen.openConnectionDialog();
        Screen.tapInDialog("Find TVs on Wi-Fi");
        View dialog = Screen.dialog().getWindow().getDecorView();
        // Small steps, so that the descriptions read after the window keep most of their 2 s.
        Screen.stepClockUntil(() -> Screen.find(dialog, "Searching for LG TVs…") == null);
        // Returns the dialog's own view tree, so callers look up results in the dialog rather than
        // in the activity.
        return dialog;
    }

    @Test public void listsEachTvThatAnswersAndConnectsToTheOneTapped() throws Exception {
        try (StandInTv living = new StandInTv("10.77.0.2", "Living Room TV", true);
             StandInTv bedroom = new StandInTv("10.77.0.3", "Bedroom TV", true)) {
            Screen screen = new Screen();
            View dialog = search(screen);
            assertNotNull(Screen.find(dialog, "Found 2 LG TVs."));
            assertNotNull(Screen.find(dialog, "Living Room TV\n10.77.0.2"));
            Screen.tapInDialog("Bedroom TV\n10.77.0.3");
            screen.awaitShows("Connected • move the ball to point on your TV");
            assertTrue(screen.shows("LG TV · 10.77.0.3"));
            assertTrue(bedroom.did("pointer connected"));
        }
    }

    @Test public void reportsWhenNoTvAnswers() {
        assertNotNull(Screen.find(search(new Screen()),
                "No LG TV found. Turn the TV on, check the same Wi-Fi, or enter its IP address."));
    }
}
