/*
 * Manages one TV session: a control WebSocket that pairs and carries SSAP requests, plus a second
 * pointer WebSocket for move, click, button and scroll frames. A connect validates the IP and
 * opens the control socket, which sends the registration on open. A "registered" reply stores the
 * key and pin, then requests the pointer socket path and subscribes to volume and audio status.
 * The response to the path request opens the pointer socket. All state is guarded by this object's
 * monitor. Socket callbacks, timers and listener dispatches each capture a generation and do
 * nothing once stop() has incremented it.
 */
package com.zenretec.lgcursor;

import java.net.Proxy;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Owns one LG pairing and all TV communication.
 *
 * The control connection first uses TLS on port 3001. If that fails without a
 * certificate error, before the socket opened, and no certificate is pinned for
 * the TV, it falls back to the unencrypted ws://<tv>:3000 endpoint. Certificate
 * failures never fall back.
 * Every callback is invalidated by an increasing generation counter.
 */
final class RemoteSession {
    interface Listener {
        void onStatus(String message);
        void onConnected(boolean pointerReady);
        void onVolume(int volume, boolean muted);
        void onError(String message);
        void onDisconnected(String reason);
    }

    interface Store {
        String key(String host);
        String pin(String host);
        /** observedPin is null for a plaintext connection. */
        void paired(String host, String key, String observedPin);
        void forget(String host);
    }

    /**
     * Counted from the control socket's open, not from connect().
     */
    private static final int PAIRING_TIMEOUT_MS = 70000;
    /**
     * Used both for each SSAP request's deadline and for the pointer socket's open timeout.
     */
    private static final int REQUEST_TIMEOUT_MS = 10000;
    /** Bound malformed/hostile TV traffic before it reaches the JSON parser. */
    private static final int MAX_TEXT_MESSAGE_CHARS = 128 * 1024;
    /** Bound the number of outstanding TV requests. */
    private static final int MAX_PENDING_REQUESTS = 64;
    /**
     * Move frames are dropped while the pointer socket's queue is above this
     * size; clicks and buttons are never dropped.
     */
    private static final long MAX_POINTER_QUEUE_BYTES = 2048;
    private final Listener listener;
    private final Store store;
    private final Executor callbacks;
    private final PointerPolicy pointerPolicy;
    /**
     * One daemon thread runs every timeout; each task takes the session lock before touching
     * state.
     */
    private final ScheduledExecutorService timers =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "lg-timeouts");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Maps request id to a kind label used to route replies. "volume" and "audio" subscription
     * entries stay here after their first response so later pushes on the same id still reach
     * readVolume.
     */
    private final Map<String, String> pending = new HashMap<>();
    private final Map<String, ScheduledFuture<?>> deadlines = new HashMap<>();

    private OkHttpClient client;
    private WebSocket control;
    private WebSocket pointer;
    private TvTrust trust;
    private ScheduledFuture<?> pairingTimeout;
    private ScheduledFuture<?> pointerTimeout;
    private String host;
    private boolean closed;
    private boolean connected;
    private boolean pointerReady;
    private boolean volumeKnown;
    private boolean muted;
    private boolean mutePending;
    /**
     * Source of request ids "r1", "r2", and so on; it is not reset between connections.
     */
    private int serial;
    private long generation;
    private boolean secure;
    /**
     * Becomes true once the control socket opens. After that, a failure can no longer fall back to
     * plaintext.
     */
    private boolean opened;
    RemoteSession(Listener listener, Store store, Executor callbacks) {
        // Uses NetworkSafety.pointerUrl as the default check on the pointer URL the TV returns.
        this(listener, store, callbacks, NetworkSafety::pointerUrl);
    }

    RemoteSession(Listener listener, Store store, Executor callbacks,
                  PointerPolicy pointerPolicy) {
        this.listener = listener;
        this.store = store;
        this.callbacks = callbacks;
        this.pointerPolicy = pointerPolicy;
    }

    synchronized void connect(String ip) {
        // An invalid or non-private address throws IllegalArgumentException to the caller before
        // any state changes.
        connectEndpoint(NetworkSafety.localIpv4(ip), null);
    }

    /**
     * Connects to a TV's IP. A null endpoint uses the TV's TLS port and allows
     * the legacy fallback; a given endpoint is used as is.
     */
    synchronized void connectEndpoint(String ip, String discoveredControlUrl) {
        if (closed) return;
        // stop() ends the previous attempt and bumps the generation, so gen is read only
        // afterwards.
        stop();
        host = ip;
        long gen = generation;
        dispatch(gen, () -> listener.onStatus("Connecting to " + ip + "…"));
        // Without a discovered URL, TLS on port 3001 is tried first, and only that case may fall
        // back to port 3000.
        String url = discoveredControlUrl == null ? "wss://" + ip + ":3001/" : discoveredControlUrl;
        openControl(gen, url, discoveredControlUrl == null);
    }

    private void openControl(long gen, String url, boolean allowLegacyFallback) {
        // secure is set from the URL scheme for each attempt and later selects whether the
        // observed certificate is stored and which status text is shown.
        secure = url.startsWith("wss:");
        opened = false;
        try {
            // A fresh TvTrust is built from the host's stored pin on every attempt, including the
            // plaintext fallback.
            trust = new TvTrust(store.pin(host));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trust}, null);
            // Captured so the verifier compares against this attempt's host. Since host is an IPv4
            // literal, the check is an exact string match.
            String expectedHost = host;
            client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .pingInterval(20, TimeUnit.SECONDS)
                    // Never route TV traffic through a proxy.
                    .proxy(Proxy.NO_PROXY)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .sslSocketFactory(sslContext.getSocketFactory(), trust)
                    .hostnameVerifier((hostname, session) -> hostname.equals(expectedHost))
                    .build();
            control = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
                @Override public void onOpen(WebSocket webSocket, Response response) {
                    synchronized (RemoteSession.this) {
                        // A socket that opens after a newer attempt started is cancelled instead
                        // of used.
                        if (gen != generation) { webSocket.cancel(); return; }
                        opened = true;
                        dispatch(gen, () -> listener.onStatus("Approve LG Cursor on your TV. Keep this screen open."));
                        // The stored key, if any, is resent so an already paired TV can accept
                        // without a prompt.
                        webSocket.send(Protocol.registration(store.key(host)));
                        pairingTimeout = timers.schedule(() -> {
                            synchronized (RemoteSession.this) {
                                if (gen == generation && !connected) {
                                    fail("Pairing timed out. Accept the request on your TV, then reconnect.");
                                }
                            }
                        }, PAIRING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    }
                }

                @Override public void onMessage(WebSocket webSocket, String text) {
                    synchronized (RemoteSession.this) {
                        if (gen == generation) receive(gen, text);
                    }
                }

                @Override public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                    synchronized (RemoteSession.this) {
                        if (gen != generation) return;
                        boolean certificateFailure = false;
                        // The whole cause chain is scanned; any SSLException or
                        // CertificateException anywhere counts as a certificate failure and blocks
                        // the fallback.
                        for (Throwable current = throwable; current != null; current = current.getCause()) {
                            if (current instanceof SSLException ||
                                    current instanceof CertificateException) {
                                certificateFailure = true;
                            }
                        }
                        if (allowLegacyFallback && !opened && !certificateFailure &&
                                store.pin(host) == null) {
                            // Disposing the client and bumping the generation makes any late
                            // callback from the TLS socket stale. The fallback call passes false,
                            // so it happens at most once.
                            disposeClient();
                            generation++;
                            long fallbackGeneration = generation;
                            dispatch(fallbackGeneration,
                                    () -> listener.onStatus("Trying the TV's legacy local connection…"));
                            openControl(fallbackGeneration,
                                    "ws://" + host + ":3000/", false);
                        } else {
                            fail(certificateFailure
                                    ? "TV certificate could not be verified. If this is your TV, forget it and pair again."
                                    : "TV connection lost. Check power, same Wi-Fi and network access, then reconnect.");
                        }
                    }
                }

                @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Echoes the peer's close code to finish the close handshake; onClosed then
                    // reports the disconnect.
                    webSocket.close(code, null);
                }

                @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                    synchronized (RemoteSession.this) {
                        if (gen == generation) fail("TV disconnected. Tap Connect to reconnect.");
                    }
                }
            });
        } catch (Exception error) {
            // Exceptions from building the TLS context or from an unparseable URL, such as a bad
            // discovered endpoint, end the session.
            fail("Could not start a TV connection.");
        }
    }

    private void receive(long gen, String text) {
        try {
            // The length check runs before parsing, so an oversized frame is never given to the
            // JSON parser.
            if (text.length() > MAX_TEXT_MESSAGE_CHARS) {
                fail("TV sent an oversized response.");
                return;
            }
            JSONObject msg = new JSONObject(text);
            String type = msg.optString("type");
            String id = msg.optString("id");
            JSONObject payload = msg.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            if ("registered".equals(type)) {
                // A repeated "registered" after pairing is ignored, so pointer and subscription
                // requests are not sent twice.
                if (connected) return;
                // If the TV omits "client-key", the stored key is reused; a missing key in both
                // places fails pairing.
                String key = payload.optString("client-key", store.key(host));
                if (key == null || key.isEmpty()) {
                    fail("TV did not return a pairing key. Try pairing again.");
                    return;
                }
                // The observed certificate is only recorded for TLS connections.
                store.paired(host, key, secure ? trust.observed : null);
                connected = true;
                // connected must be true before the sends below, because send() returns early
                // otherwise.
                cancel(pairingTimeout);
                dispatch(gen, () -> listener.onConnected(false));
                dispatch(gen, () -> listener.onStatus("Paired. Starting the TV pointer…"));
                // The pointer request goes first; its response supplies socketPath for
                // openPointer.
                send("pointer", "request", "com.webos.service.networkinput/getPointerInputSocket", null);
                // Subscriptions keep volume and mute status current.
                send("volume", "subscribe", "audio/getVolume", null);
                send("audio", "subscribe", "audio/getStatus", null);
                return;
            }
            // An error is either a message of type "error" or any reply whose payload has
            // returnValue false.
            if ("error".equals(type) || payload.has("returnValue") && !payload.optBoolean("returnValue")) {
                String errorText = msg.optString("error", payload.optString("errorText", "TV rejected this command"));
                // The id's entry and deadline are removed here, so a failed subscription stops
                // routing updates.
                String requestKind = pending.remove(id); clearDeadline(id);
                // Before pairing completes, any error, whatever its id, ends the attempt.
                if (!connected) {
                    fail("Pairing was rejected. Allow this phone on the TV or use Forget TV, then pair again.");
                } else if ("pointer".equals(requestKind)) {
                    pointerUnavailable(gen, "TV denied pointer access. Forget and pair again to renew permissions.");
                } else {
                    if ("mute".equals(requestKind)) mutePending = false;
                    if ("volume".equals(requestKind) || "audio".equals(requestKind)) volumeKnown = false;
                    // Failures of the audio status subscription are not reported to the user.
                    if (!"audio".equals(requestKind)) {
                        dispatch(gen, () -> listener.onError("volume".equals(requestKind)
                                ? "TV did not provide volume status. Mute needs a working volume status subscription."
                                : "TV rejected a control: " + errorText));
                    }
                }
                return;
            }
            if (!"response".equals(type)) return;
            // The register response only announces the pairing mode; a PROMPT reply is ignored
            // while the session waits for "registered".
            if ("register".equals(id)) {
                if ("PIN".equals(payload.optString("pairingType"))) {
                    fail("This TV requests PIN pairing. Enable LG Connect Apps / mobile control with TV approval, then try again.");
                }
                return;
            }
            // An unknown id gives a null kind, so the response is dropped after its deadline is
            // cleared.
            String requestKind = pending.get(id);
            if (!"volume".equals(requestKind) && !"audio".equals(requestKind)) {
                pending.remove(id);
            }
            // Deadlines are cleared even for subscriptions, so later pushes cannot time out.
            clearDeadline(id);
            if ("pointer".equals(requestKind)) {
                // A missing socketPath becomes "", which the default policy rejects because it has
                // no ws or wss scheme.
                openPointer(gen, payload.optString("socketPath"));
            } else if ("volume".equals(requestKind) || "audio".equals(requestKind)
                    || "refresh".equals(requestKind)) {
                readVolume(gen, payload);
            } else if ("mute".equals(requestKind)) {
                mutePending = false;
                // A mute reply does not carry the new state, so a status request is sent to
                // refresh it.
                send("refresh", "request", "audio/getStatus", null);
            }
        } catch (Exception error) {
            // A malformed reply is reported but leaves both sockets connected.
            dispatch(gen, () -> listener.onError("Could not read the TV response. Reconnect if controls stop responding."));
        }
    }

    private void openPointer(long gen, String socketPath) {
        try {
            String checkedPointerUrl = pointerPolicy.check(socketPath, host, secure);
            // The pointer socket reuses the control client, so the same pinned trust and host
            // check apply.
            pointer = client.newWebSocket(new Request.Builder().url(checkedPointerUrl).build(), new WebSocketListener() {
                @Override public void onOpen(WebSocket webSocket, Response response) {
                    synchronized (RemoteSession.this) {
                        // Checked under the lock; a stale pointer socket is cancelled instead of
                        // marked ready.
                        if (gen != generation) { webSocket.cancel(); return; }
                        pointerReady = true;
                        cancel(pointerTimeout);
                        dispatch(gen, () -> listener.onConnected(true));
                        dispatch(gen, () -> listener.onStatus(secure
                                ? "Connected • move the ball to point on your TV"
                                : "Connected • legacy local connection"));
                    }
                }

                @Override public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                    synchronized (RemoteSession.this) {
                        if (gen == generation) {
                            pointerUnavailable(gen, "Pointer connection failed. Tap Connect to try again.");
                        }
                    }
                }

                @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                    webSocket.close(code, null);
                }

                @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                    synchronized (RemoteSession.this) {
                        if (gen == generation) {
                            pointerUnavailable(gen, "Pointer disconnected. Tap Connect to reconnect.");
                        }
                    }
                }
            });
            // Started after newWebSocket; it fires only if onOpen has not set pointerReady within
            // the request timeout.
            pointerTimeout = timers.schedule(() -> {
                synchronized (RemoteSession.this) {
                    if (gen == generation && !pointerReady) {
                        WebSocket stale = pointer;
                        if (stale != null) stale.cancel();
                        pointerUnavailable(gen, "Pointer connection timed out. Reconnect to try again.");
                    }
                }
            }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception error) {
            // A policy rejection disables only the pointer; the control connection and volume
            // controls stay usable.
            pointerUnavailable(gen, "TV returned an unsupported pointer address. Reconnect or check TV firmware.");
        }
    }

    /**
     * Leaves the control socket and `connected` unchanged, so volume, mute and settings keep
     * working.
     */
    private void pointerUnavailable(long gen, String message) {
        pointerReady = false;
        cancel(pointerTimeout);
        dispatch(gen, () -> listener.onConnected(false));
        dispatch(gen, () -> listener.onError(message));
    }

    /**
     * Handles two shapes. {"volume":7,"mute":true} uses the payload itself and reports 7 and
     * muted. {"volumeStatus":{"volume":12}} reports 12 with the last known mute flag.
     */
    private void readVolume(long gen, JSONObject payload) {
        JSONObject volume = payload.optJSONObject("volumeStatus");
        if (volume == null) volume = payload;
        // Looks first in volumeStatus, then in the payload; -1 means no level was found.
        int level = volume.optInt("volume", payload.optInt("volume", -1));
        // Mute flags on the payload itself take precedence over volumeStatus.
        JSONObject muteSource = payload.has("mute") || payload.has("muted") ? payload : volume;
        boolean hasMute = muteSource.has("mute") || muteSource.has("muted");
        if (hasMute) {
            muted = muteSource.has("mute") ? muteSource.optBoolean("mute") : muteSource.optBoolean("muted");
            volumeKnown = true;
        }
        boolean finalMuted = muted;
        // Nothing is dispatched when the reply has neither a level nor a mute flag.
        if (level >= 0 || hasMute) {
            dispatch(gen, () -> listener.onVolume(level, finalMuted));
        }
    }

    private void send(String kind, String type, String uri, JSONObject payload) {
        // Calls made before pairing or after stop() are dropped without a message; public commands
        // check connection first through requireConnection.
        if (!connected || control == null) return;
        // Because the check is ">", up to 65 requests can be outstanding. A refused mute clears
        // mutePending so Mute works again.
        if (pending.size() > MAX_PENDING_REQUESTS) {
            if ("mute".equals(kind)) mutePending = false;
            dispatch(generation, () ->
                    listener.onError("The TV is busy. Please wait a moment."));
            return;
        }
        String id = "r" + ++serial; pending.put(id, kind);
        long gen = generation;
        // If send returns false, OkHttp did not accept the frame, so the session is failed rather
        // than left waiting on a dead socket.
        if (!control.send(Protocol.request(id, type, uri, payload))) {
            pending.remove(id);
            fail("TV connection is no longer available. Reconnect.");
            return;
        }
        // When the deadline expires, an unanswered pointer request disables the pointer, a silent
        // audio subscription only marks the status unknown, and any other kind shows its label in
        // an error.
        deadlines.put(id, timers.schedule(() -> {
            synchronized (RemoteSession.this) {
                if (gen != generation) return;
                String expired = pending.remove(id); deadlines.remove(id);
                if ("pointer".equals(expired)) {
                    pointerUnavailable(gen, "TV did not provide pointer access. Forget and pair again.");
                } else if ("audio".equals(expired)) {
                    volumeKnown = false;
                } else if (expired != null) {
                    if ("mute".equals(expired)) mutePending = false;
                    dispatch(gen, () ->
                            listener.onError("TV did not respond to " + expired + ". Check the TV connection."));
                }
            }
        }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS));
    }

    private void sendPointer(String message, boolean droppable) {
        if (pointerReady && pointer != null) {
            // Only move frames are dropped when more than 2048 bytes are queued; other frames
            // always queue.
            if (droppable && pointer.queueSize() > MAX_POINTER_QUEUE_BYTES) return;
            if (pointer.send(message)) return;
            pointerUnavailable(generation, "Pointer disconnected. Tap Connect to reconnect.");
            return;
        }
        // Moves sent without a ready pointer are ignored silently; clicks, buttons and scrolls
        // produce an error.
        if (!droppable) dispatch(generation, () -> listener.onError("Connect to a TV with pointer access first."));
    }

    synchronized boolean isConnected() { return connected; }
    synchronized boolean isPointerReady() { return pointerReady; }

    synchronized void move(double dx, double dy) {
        sendPointer(Protocol.move(dx, dy), true);
    }

    synchronized void click() {
        sendPointer(Protocol.click(), false);
    }

    synchronized void button(String name) {
        sendPointer(Protocol.button(name), false);
    }

    synchronized void scroll(int dx, int dy) {
        sendPointer(Protocol.scroll(dx, dy), false);
    }

    synchronized void volumeUp() { if (requireConnection()) send("volume up", "request", "audio/volumeUp", null); }
    synchronized void volumeDown() { if (requireConnection()) send("volume down", "request", "audio/volumeDown", null); }
    /**
     * Mute sends the opposite of the last known state. Without a known state it asks for a refresh
     * and tells the user to retry. mutePending blocks a second toggle until the first is answered,
     * has failed or has timed out.
     */
    synchronized void toggleMute() {
        if (!requireConnection()) return;
        if (!volumeKnown) {
            send("refresh", "request", "audio/getStatus", null);
            dispatch(generation, () ->
                    listener.onError("Waiting for TV mute status. Try Mute again in a moment."));
            return;
        }
        if (mutePending) return;
        mutePending = true;
        send("mute", "request", "audio/setMute", Protocol.object("mute", !muted));
    }
    synchronized void openSettings() { if (requireConnection()) send("settings", "request", "system.launcher/launch", Protocol.object("id", "com.palm.app.settings")); }

    private boolean requireConnection() {
        if (connected) return true;
        dispatch(generation, () -> listener.onError("Connect to your TV first."));
        return false;
    }

    synchronized void disconnect() {
        stop();
        dispatch(generation, () -> listener.onDisconnected("Disconnected"));
    }

    synchronized void forget(String ip) {
        String selected = NetworkSafety.localIpv4(ip);
        if (selected.equals(host)) disconnect();
        store.forget(selected);
    }

    /**
     * Once closed is set, connectEndpoint returns early and dispatch drops queued callbacks. The
     * timer thread is shut down for good.
     */
    synchronized void close() {
        stop();
        closed = true;
        timers.shutdownNow();
    }

    private void fail(String reason) {
        stop();
        dispatch(generation, () -> listener.onDisconnected(reason));
    }

    /**
     * Bumping the generation first makes every pending timer, socket callback and queued dispatch
     * stale; the sockets are then cancelled without a close handshake.
     */
    private void stop() {
        generation++;
        connected = false;
        pointerReady = false;
        volumeKnown = false;
        mutePending = false;
        cancel(pairingTimeout);
        cancel(pointerTimeout);
        for (ScheduledFuture<?> deadline : deadlines.values()) cancel(deadline);
        deadlines.clear();
        pending.clear();
        if (pointer != null) {
            pointer.cancel();
            pointer = null;
        }
        if (control != null) {
            control.cancel();
            control = null;
        }
        disposeClient();
    }

    private void disposeClient() {
        if (client == null) return;
        // Shutting down the dispatcher's executor and evicting pooled connections releases the
        // client's threads and sockets.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
        client = null;
    }

    private void clearDeadline(String id) { cancel(deadlines.remove(id)); }
    private static void cancel(Future<?> future) { if (future != null) future.cancel(false); }
    /**
     * The generation is checked again on the callback executor under the lock, so an action queued
     * before a stop() or close() never runs.
     */
    private void dispatch(long expectedGeneration, Runnable action) {
        callbacks.execute(() -> {
            synchronized (RemoteSession.this) {
                if (expectedGeneration == generation && !closed) action.run();
            }
        });
    }

    /**
     * Given the TV's socketPath, the connected host and whether the control socket used TLS,
     * returns the URL to open or throws to reject it.
     */
    interface PointerPolicy {
        String check(String endpoint, String trustedHost, boolean secureControl);
    }
}
