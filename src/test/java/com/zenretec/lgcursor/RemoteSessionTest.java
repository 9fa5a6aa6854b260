/*
 * Tests RemoteSession without an activity. Its listener callbacks become strings in heard, and its
 * pairing store is the map saved, keyed "key <host>" and "pin <host>". The executor Runnable::run
 * runs each callback on the thread that posts it, so tests poll heard with await instead of idling
 * a looper. Some tests use a StandInTv; others use answer, which scripts a MockWebServer's replies
 * to registration.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;

import standin.StandInTv;

/** RemoteSession's error paths, as the app's listener and pairing store see them. */
public class RemoteSessionTest {
    /**
     * Both collections are synchronized because the callbacks and the store are reached from
     * network threads while the test thread reads them.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> saved = Collections.synchronizedMap(new HashMap<>());
    private final RemoteSession session = new RemoteSession(new RemoteSession.Listener() {
        public void onStatus(String message) { heard.add("status " + message); }
        public void onConnected(boolean pointer) { heard.add("connected " + pointer); }
        public void onVolume(int volume, boolean muted) { heard.add("volume " + volume + " " + muted); }
        public void onError(String message) { heard.add("error " + message); }
        public void onDisconnected(String reason) { heard.add("disconnected " + reason); }
    }, new RemoteSession.Store() {
        public String key(String host) { return saved.get("key " + host); }
        public String pin(String host) { return saved.get("pin " + host); }
        // Stores a pin only when one is given, so a pairing can hold a key with no pin.
        public void paired(String host, String key, String pin) {
            saved.put("key " + host, key);
            if (pin != null) saved.put("pin " + host, pin);
        }
        public void forget(String host) { saved.clear(); }
    }, Runnable::run);
    private StandInTv tv;
    private MockWebServer scripted;

    /**
     * Closes the session first so its sockets go down, then closes whichever servers the test
     * made.
     */
    @After public void off() throws Exception {
        session.close();
        if (tv != null) tv.close();
        if (scripted != null) scripted.shutdown();
    }

    /**
     * Polls real time for up to 15 s, and on failure lists everything that was heard.
     */
    private void await(String event) {
        long end = System.currentTimeMillis() + 15_000;
        while (!heard.contains(event)) {
            assertTrue("never heard " + event + " in " + heard, System.currentTimeMillis() < end);
            Screen.sleep(20);
        }
    }

    /**
     * A refused prompt arrives through onDisconnected rather than onError, and the store is never
     * asked to save.
     */
    @Test public void refusedPairingEndsTheSessionAndSavesNothing() throws Exception {
        tv = new StandInTv("10.77.0.2", "TV", true);
        tv.approve = false;
        session.connect("10.77.0.2");
        await("disconnected Pairing was rejected. Allow this phone on the TV or use Forget TV, then pair again.");
        assertFalse(session.isConnected());
        assertTrue(saved.isEmpty());
    }

    /**
     * A denied pointer is only an error: the control link stays up, click reports that pointer
     * access is missing, and volume still works, taking 10 to 11.
     */
    @Test public void refusedPointerLeavesTheOtherControlsWorking() throws Exception {
        tv = new StandInTv("10.77.0.2", "TV", true);
        tv.pointerAccess = false;
        session.connect("10.77.0.2");
        await("error TV denied pointer access. Forget and pair again to renew permissions.");
        assertTrue(session.isConnected());
        assertFalse(session.isPointerReady());
        session.click();
        await("error Connect to a TV with pointer access first.");
        session.volumeUp();
        await("volume 11 false");
    }

    /**
     * A saved pin for the host must keep the session on TLS, so a TV without TLS loses the
     * connection and never sees a ws control connection.
     */
    @Test public void pinnedTvNeverFallsBackToPlaintext() throws Exception {
        tv = new StandInTv("10.77.0.2", "TV", false);
        saved.put("pin 10.77.0.2", "00");
        session.connect("10.77.0.2");
        await("disconnected TV connection lost. Check power, same Wi-Fi and network access, then reconnect.");
        assertFalse(tv.did("control connected on ws"));
    }

    /** A TV on ws://10.77.0.3:3000/ that answers the registration with these messages. */
    private void answer(String... messages) throws Exception {
        scripted = new MockWebServer();
        scripted.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket socket, String text) {
                // Any message containing "register" triggers every scripted reply, in order; other
                // messages get no reply.
                if (text.contains("\"register\"")) for (String message : messages) socket.send(message);
            }
        }));
        scripted.start(InetAddress.getByName("10.77.0.3"), 3000);
        // The session is handed this ws URL directly, so it talks to the scripted server at
        // 10.77.0.3.
        session.connectEndpoint("10.77.0.3", "ws://10.77.0.3:3000/");
    }

    @Test public void oversizedMessageEndsTheSession() throws Exception {
        answer("{\"type\":\"response\",\"id\":\"register\",\"payload\":{\"x\":\"" + "x".repeat(128 * 1024) + "\"}}");
        await("disconnected TV sent an oversized response.");
    }

    @Test public void pinPairingIsRefused() throws Exception {
        answer("{\"type\":\"response\",\"id\":\"register\",\"payload\":{\"pairingType\":\"PIN\"}}");
        await("disconnected This TV requests PIN pairing. Enable LG Connect Apps / mobile control with TV approval, then try again.");
    }

    @Test public void pointerOnAnotherHostIsRefused() throws Exception {
        answer("{\"type\":\"registered\",\"id\":\"register\",\"payload\":{\"client-key\":\"k\"}}",
                "{\"type\":\"response\",\"id\":\"r1\",\"payload\":{\"returnValue\":true,\"socketPath\":\"ws://10.77.0.2:3000/p\"}}");
        await("error TV returned an unsupported pointer address. Reconnect or check TV firmware.");
        assertTrue(session.isConnected());
        assertTrue(saved.containsKey("key 10.77.0.3"));
    }
}
