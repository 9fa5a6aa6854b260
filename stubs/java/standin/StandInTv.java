/*
 * Stand-in for an LG webOS TV, a device that can't be had here. It is not the TV's software: it
 * answers what LG Cursor sends, as the TV would, on one lab address (see stubs/lab and README):
 * the control socket (wss port 3001 with a self-signed certificate made at start, and ws port
 * 3000), PROMPT pairing with client keys it remembers, the pointer input socket, volume and mute
 * with their subscriptions, app launches, and the SSDP search with its device description.
 * OkHttp's MockWebServer serves the sockets and the description; okhttp-tls makes the certificate.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class StandInTv implements Closeable {
    static final String SERVICE = "urn:lge-com:service:webos-second-screen:1";
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String address;
    public final String name;
    /** Settings: whether the TV user approves a pairing prompt, and whether pointer access is given. */
    public volatile boolean approve = true, pointerAccess = true;

    /** State, as the TV holds it. The pointer moves on a 1920×1080 screen. */
    public volatile int volume = 10;
    public volatile boolean muted;
    public volatile double x = 960, y = 540;
    public volatile String launched;
    public final Set<String> keys = Collections.synchronizedSet(new HashSet<>());
    /** Everything the TV did, in order, as printed. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final String uuid = hex(8);
    private final MockWebServer plain = new MockWebServer();
    private final MockWebServer secure;
    private final MulticastSocket ssdp;
    private final Set<String> pointerPaths = Collections.synchronizedSet(new HashSet<>());
    private final List<WebSocket> controls = Collections.synchronizedList(new ArrayList<>());
    private final List<WebSocket> pointers = Collections.synchronizedList(new ArrayList<>());
    /** Open subscriptions: request id to uri, per control socket. */
    private final Map<WebSocket, Map<String, String>> subscriptions = new HashMap<>();

    /** Starts a TV at address; tls says whether its TLS port 3001 is open. */
    public StandInTv(String address, String name, boolean tls) throws IOException {
        this.address = address;
        this.name = name;
        InetAddress host = InetAddress.getByName(address);
        plain.setDispatcher(new Sockets("ws", 3000));
        plain.start(host, 3000);
        if (tls) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .commonName(name).addSubjectAlternativeName(address).build();
            secure = new MockWebServer();
            secure.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate)
                    .build().sslSocketFactory(), false);
            secure.setDispatcher(new Sockets("wss", 3001));
            secure.start(host, 3001);
        } else {
            secure = null;
        }
        // Bound to the search's group, so that it takes only the searches sent there.
        ssdp = new MulticastSocket(new InetSocketAddress("239.255.255.250", 1900));
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900),
                NetworkInterface.getByInetAddress(host));
        Thread thread = new Thread(this::answerSearches, "stand-in-tv-ssdp-" + address);
        thread.setDaemon(true);
        thread.start();
        log("on, TLS port " + (tls ? "open" : "closed"));
    }

    private void log(String event) {
        events.add(event);
        System.out.println("[TV " + address + "] " + event);
    }

    public boolean did(String event) { return events.contains(event); }

    /** How many of the TV's events so far start with this. */
    public long count(String prefix) {
        synchronized (events) { return events.stream().filter(e -> e.startsWith(prefix)).count(); }
    }

    /** The TV closes its pointer sockets, as when another app takes the pointer. */
    public void dropPointer() {
        synchronized (pointers) { for (WebSocket socket : pointers) socket.close(1000, "pointer closed"); }
    }

    /** The TV closes its control connections. */
    public void dropControl() {
        synchronized (controls) { for (WebSocket socket : controls) socket.close(1000, "closed by TV"); }
    }

    @Override public void close() throws IOException {
        ssdp.close();
        plain.shutdown();
        if (secure != null) secure.shutdown();
        log("off");
    }

    /** Serves one port: the control socket at "/", pointer sockets it handed out, the description. */
    private final class Sockets extends Dispatcher {
        final String scheme;
        final int port;
        Sockets(String scheme, int port) { this.scheme = scheme; this.port = port; }

        @Override public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            if ("/".equals(path)) return new MockResponse().withWebSocketUpgrade(new Control(this));
            if (pointerPaths.contains(path)) return new MockResponse().withWebSocketUpgrade(new Pointer());
            if ("/description.xml".equals(path) && port == 3000) {
                log("description served");
                // This description holds only the device type, friendly name and manufacturer. A
                // UPnP device description as a real TV serves it also carries the spec version, a
                // UDN, the model name and the service list.
                return new MockResponse().setHeader("Content-Type", "text/xml").setBody(
                        "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>"
                        + name + "</friendlyName><manufacturer>LG Electronics</manufacturer></device></root>");
            }
            return new MockResponse().setResponseCode(404);
        }
    }

    private final class Control extends WebSocketListener {
        final Sockets port;
        Control(Sockets port) { this.port = port; }

        @Override public void onOpen(WebSocket socket, Response response) {
            controls.add(socket);
            log("control connected on " + port.scheme);
        }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String id = message.optString("id");
                JSONObject payload = message.optJSONObject("payload");
                if (payload == null) payload = new JSONObject();
                if ("register".equals(message.optString("type"))) register(socket, payload);
                else request(socket, id, message.optString("type"), message.optString("uri"), payload);
            } catch (Exception e) {
                log("bad message: " + e);
            }
        }

        private void register(WebSocket socket, JSONObject payload) throws Exception {
            String key = payload.optString("client-key", null);
            if (key != null && keys.contains(key)) {
                log("registered known key");
            } else {
                // The prompt reply is followed at once by either the 403 error or "registered",
                // chosen by approve. A real webOS TV shows the prompt on its screen and sends
                // "registered" only after a person accepts it there, which may be much later or
                // never.
                socket.send(response("register",
                        new JSONObject().put("pairingType", "PROMPT").put("returnValue", true)));
                log("pairing prompt shown");
                if (!approve) {
                    log("pairing refused");
                    socket.send(new JSONObject().put("type", "error").put("id", "register")
                            .put("error", "403 User denied access").toString());
                    return;
                }
                key = hex(16);
                keys.add(key);
                log("pairing approved");
            }
            socket.send(new JSONObject().put("type", "registered").put("id", "register")
                    .put("payload", new JSONObject().put("client-key", key)).toString());
        }

        private void request(WebSocket socket, String id, String type, String uri,
                             JSONObject payload) throws Exception {
            JSONObject reply = new JSONObject().put("returnValue", true);
            switch (uri) {
                case "ssap://com.webos.service.networkinput/getPointerInputSocket":
                    if (!pointerAccess) { error(socket, id, "401 insufficient permissions"); return; }
                    String path = "/resources/" + hex(8) + "/netinput.pointer.sock";
                    pointerPaths.add(path);
                    reply.put("socketPath", port.scheme + "://" + address + ":" + port.port + path);
                    log("pointer socket offered");
                    break;
                case "ssap://audio/getVolume":
                case "ssap://audio/getStatus":
                    if ("subscribe".equals(type)) {
                        synchronized (subscriptions) {
                            subscriptions.computeIfAbsent(socket, s -> new HashMap<>()).put(id, uri);
                        }
                    }
                    reply = audio(uri);
                    break;
                case "ssap://audio/volumeUp":
                case "ssap://audio/volumeDown":
                    volume = Math.max(0, Math.min(100, volume + (uri.endsWith("Up") ? 1 : -1)));
                    log("volume " + volume);
                    break;
                case "ssap://audio/setMute":
                    muted = payload.getBoolean("mute");
                    log(muted ? "muted" : "unmuted");
                    break;
                case "ssap://system.launcher/launch":
                    launched = payload.getString("id");
                    log("launched " + launched);
                    reply.put("id", launched);
                    break;
                default:
                    error(socket, id, "404 no such service or method");
                    return;
            }
            socket.send(response(id, reply));
            if (uri.startsWith("ssap://audio/") && !uri.contains("/get")) pushAudio();
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
        @Override public void onClosed(WebSocket socket, int code, String reason) { closed(socket); }
        @Override public void onFailure(WebSocket socket, Throwable t, Response response) { closed(socket); }

        private void closed(WebSocket socket) {
            if (!controls.remove(socket)) return;
            synchronized (subscriptions) { subscriptions.remove(socket); }
            log("control closed");
        }
    }

    private JSONObject audio(String uri) throws Exception {
        JSONObject status = new JSONObject().put("volume", volume);
        if (uri.endsWith("getStatus")) return status.put("returnValue", true).put("mute", muted);
        return new JSONObject().put("returnValue", true).put("volumeStatus", status.put("muted", muted));
    }

    private void pushAudio() throws Exception {
        synchronized (subscriptions) {
            for (Map.Entry<WebSocket, Map<String, String>> socket : subscriptions.entrySet()) {
                for (Map.Entry<String, String> subscription : socket.getValue().entrySet()) {
                    socket.getKey().send(response(subscription.getKey(), audio(subscription.getValue())));
                }
            }
        }
    }

    private static String response(String id, JSONObject payload) throws Exception {
        return new JSONObject().put("type", "response").put("id", id).put("payload", payload).toString();
    }

    private void error(WebSocket socket, String id, String error) throws Exception {
        log("refused " + id + ": " + error);
        socket.send(new JSONObject().put("type", "error").put("id", id).put("error", error)
                .put("payload", new JSONObject()).toString());
    }

    /** Reads the pointer socket's text frames and acts on them at the pointer. */
    private final class Pointer extends WebSocketListener {
        @Override public void onOpen(WebSocket socket, Response response) {
            pointers.add(socket);
            log("pointer connected");
        }

        @Override public void onMessage(WebSocket socket, String frame) {
            Map<String, String> fields = new HashMap<>();
            for (String line : frame.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) fields.put(line.substring(0, colon), line.substring(colon + 1));
            }
            String at = " at " + Math.round(x) + "," + Math.round(y);
            switch (String.valueOf(fields.get("type"))) {
                case "move":
                    x = Math.max(0, Math.min(1919, x + Double.parseDouble(fields.get("dx"))));
                    y = Math.max(0, Math.min(1079, y + Double.parseDouble(fields.get("dy"))));
                    log("pointer moved to " + Math.round(x) + "," + Math.round(y));
                    break;
                case "click": log("click" + at); break;
                case "button": log("button " + fields.get("name") + at); break;
                case "scroll": log("scroll " + fields.get("dx") + "," + fields.get("dy") + at); break;
                default: log("unknown pointer frame");
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
        @Override public void onClosed(WebSocket socket, int code, String reason) {
            if (pointers.remove(socket)) log("pointer closed");
        }
        @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (pointers.remove(socket)) log("pointer closed");
        }
    }

    /** Answers each M-SEARCH for the second-screen service from this TV's own address. */
    private void answerSearches() {
        byte[] buffer = new byte[2048];
        try (DatagramSocket reply = new DatagramSocket(new InetSocketAddress(address, 0))) {
            while (!ssdp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!search.startsWith("M-SEARCH") || !search.contains("\nST: " + SERVICE + "\r")) continue;
                // This answer has no SERVER header, which UPnP requires in a search response. A
                // real device sends one.
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://" + address + ":3000/description.xml\r\n"
                        + "ST: " + SERVICE + "\r\nUSN: uuid:" + uuid + "::" + SERVICE + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                reply.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                log("answered search from " + packet.getAddress().getHostAddress());
            }
        } catch (IOException closed) {
            // The TV was switched off.
        }
    }

    private static String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) text.append(String.format("%02x", RANDOM.nextInt(256)));
        return text.toString();
    }
}
