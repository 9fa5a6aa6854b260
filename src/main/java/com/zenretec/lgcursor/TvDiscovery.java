/*
 * Finds LG webOS second-screen TVs by multicasting SSDP searches for one service type from a local
 * Wi-Fi or Ethernet IPv4 address, collecting replies for five seconds, then fetching each replying
 * host's description XML to read its friendly name. discover() creates a Job and runs scan() on a
 * single daemon worker thread. cancel(), close() or a newer discover() stop the old job by closing
 * its socket or HTTP connection and advancing a generation counter. Listener callbacks are posted
 * to the main looper and dropped if that job is no longer current when they run. A completed scan
 * reports onFound once per TV and then onFinished with a status message.
 */
package com.zenretec.lgcursor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParser;

/** Discovers LG webOS second-screen devices on the local network. */
public final class TvDiscovery implements AutoCloseable {
    private static final String SERVICE = "urn:lge-com:service:webos-second-screen:1";
    /**
     * SSDP request sent to the standard multicast group: MX: 2 lets responders delay their reply
     * by up to two seconds, and ST limits replies to the second-screen service.
     */
    private static final byte[] SEARCH = ("M-SEARCH * HTTP/1.1\r\n"
            + "HOST: 239.255.255.250:1900\r\n"
            + "MAN: \"ssdp:discover\"\r\n"
            + "MX: 2\r\n"
            + "ST: " + SERVICE + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    /**
     * Length of the reply-collection loop; description fetches afterwards get a separate
     * two-second budget shared by all hosts.
     */
    private static final int SCAN_MS = 5_000;
    private static final int DESCRIPTION_BUDGET_MS = 2_000;
    /**
     * Caps the number of distinct hosts kept from one scan; replies from further hosts are
     * ignored.
     */
    private static final int MAX_TVS = 16;
    private static final int MAX_DESCRIPTION_BYTES = 64 * 1024;

    /**
     * Immutable result handed to the listener; host is the string NetworkSafety.localIpv4 returned
     * for the replying address.
     */
    public static final class Tv {
        public final String name;
        public final String host;

        public Tv(String name, String host) {
            this.name = name; this.host = host;
        }
    }

    /**
     * Both callbacks run on the main thread, and only while the job that produced them is still
     * current.
     */
    public interface Listener {
        void onFound(Tv tv);
        void onFinished(String message);
    }

    /**
     * network is null when the address came from the interface-name fallback, so sockets and
     * connections are then not bound to a specific Network.
     */
    private static final class Binding {
        final Network network;
        final InetAddress address;
        Binding(Network network, InetAddress address) {
            this.network = network; this.address = address;
        }
    }

    /**
     * Per-discover state. The synchronized setters and stop() share one lock, so a socket or
     * connection registered after stop() is closed at once and nothing outlives cancellation.
     */
    private static final class Job {
        final long generation;
        final Listener listener;
        volatile boolean cancelled;
        private DatagramSocket socket;
        private HttpURLConnection connection;
        Job(long generation, Listener listener) {
            this.generation = generation; this.listener = listener;
        }
        /**
         * Returns false after closing the socket if the job is already cancelled; the caller must
         * then abandon the scan.
         */
        synchronized boolean setSocket(DatagramSocket next) {
            if (cancelled) { next.close(); return false; }
            socket = next; return true;
        }
        synchronized boolean setConnection(HttpURLConnection next) {
            if (cancelled) { next.disconnect(); return false; }
            connection = next; return true;
        }
        /**
         * Clears only when the finishing connection is the one registered, so a stale finally
         * block cannot forget a newer connection.
         */
        synchronized void clearConnection(HttpURLConnection expected) {
            if (connection == expected) connection = null;
        }
        /**
         * Closing the socket makes a blocked receive() throw, which lets the worker leave its loop
         * early instead of waiting for the timeout.
         */
        synchronized void stop() { cancelled = true; closeResources(); }
        synchronized void closeResources() {
            if (socket != null) { socket.close(); socket = null; }
            if (connection != null) { connection.disconnect(); connection = null; }
        }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs scans one after another, so a replacement job waits until the stopped
     * one returns; the daemon flag keeps it from holding the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "lg-cursor-discovery");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards current, generation and closed, which are read by the worker and main threads and
     * written by callers.
     */
    private final Object monitor = new Object();
    private Job current;
    private long generation;
    private boolean closed;

    public TvDiscovery(Context context) { this.context = context.getApplicationContext(); }

    /**
     * A running job is stopped before its replacement is queued, so the old scan sees itself
     * inactive and exits quickly once its blocking call fails.
     */
    public void discover(Listener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener is required");
        synchronized (monitor) {
            if (closed) throw new IllegalStateException("Discovery is closed");
            if (current != null) current.stop();
            Job job = new Job(++generation, listener);
            current = job;
            // Execution is rejected once the executor has been shut down; current is reset so
            // active() never matches an unqueued job.
            try { worker.execute(() -> scan(job)); }
            catch (RejectedExecutionException rejected) {
                current = null;
                throw new IllegalStateException("Discovery is closed", rejected);
            }
        }
    }

    /**
     * Advancing generation invalidates callbacks already posted for the stopped job, even if
     * current was already null.
     */
    public void cancel() {
        synchronized (monitor) {
            ++generation;
            if (current != null) current.stop();
            current = null;
        }
    }

    /**
     * Repeated calls do nothing; shutdownNow also interrupts the worker thread.
     */
    @Override public void close() {
        synchronized (monitor) {
            if (closed) return;
            closed = true;
            ++generation;
            if (current != null) current.stop();
            current = null;
            worker.shutdownNow();
        }
    }

    /**
     * All four checks must hold. Example: a job created with generation 3 stops being active once
     * cancel() raises the counter to 4, even before its cancelled flag is read.
     */
    private boolean active(Job job) {
        synchronized (monitor) {
            return !closed && current == job && generation == job.generation && !job.cancelled;
        }
    }

    /**
     * The check runs on the main thread when the action executes, not when it is posted, so an
     * update queued just before cancel() is discarded.
     */
    private void post(Job job, Runnable action) {
        main.post(() -> { if (active(job)) action.run(); });
    }

    private void scan(Job job) {
        String message = null;
        Binding binding = null;
        WifiManager.MulticastLock multicastLock = null;
        try {
            if (!active(job)) return;
            Map<String, String> endpoints = new LinkedHashMap<>();
            binding = findLocalBinding();
            if (binding == null) {
                post(job, () -> job.listener.onFinished(
                        "Connect to the same Wi-Fi as your TV, then search again. "
                                + "You can also enter its IP address."));
                return;
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("lg-cursor-discovery");
                // Not reference-counted, so the single release in finally fully undoes the
                // acquire.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
            // Created unbound so SO_REUSEADDR can be set before bind().
            try (DatagramSocket socket = new DatagramSocket(null)) {
                if (!job.setSocket(socket)) return;
                socket.setReuseAddress(true);
                // Binds to the chosen local address on an ephemeral port; replies return to this
                // port.
                socket.bind(new InetSocketAddress(binding.address, 0));
                // Ties the socket to the selected Network as well.
                if (binding.network != null) binding.network.bindSocket(socket);
                DatagramPacket search = new DatagramPacket(
                        SEARCH, SEARCH.length, InetAddress.getByName("239.255.255.250"), 1900);
                long endAt = SystemClock.elapsedRealtime() + SCAN_MS;
                long nextSearch = 0;
                int searches = 0;
                byte[] buffer = new byte[8192];
                while (active(job) && SystemClock.elapsedRealtime() < endAt) {
                    long now = SystemClock.elapsedRealtime();
                    // Sends at most three searches 1.5 s apart, roughly at 0, 1.5 and 3.0 s of the
                    // five-second window.
                    if (searches < 3 && now >= nextSearch) {
                        socket.send(search); searches++; nextSearch = now + 1_500;
                    }
                    // Capping the wait at 400 ms re-checks active() often; the floor of 1 avoids
                    // 0, which would block without limit. Example: 250 ms left gives a 250 ms
                    // timeout.
                    socket.setSoTimeout((int) Math.max(1, Math.min(400, endAt - now)));
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        // A datagram that fills the whole buffer may have been truncated, so it is
                        // dropped along with non-IPv4 senders.
                        if (packet.getLength() == buffer.length
                                || !(packet.getAddress() instanceof Inet4Address)) continue;
                        Map<String, String> headers = parseResponse(new String(
                                packet.getData(), packet.getOffset(), packet.getLength(),
                                StandardCharsets.US_ASCII));
                        if (headers == null) continue;
                        String host;
                        // Senders that NetworkSafety.localIpv4 rejects are skipped; its result
                        // becomes the map key and the TV host.
                        try { host = NetworkSafety.localIpv4(packet.getAddress().getHostAddress()); }
                        catch (IllegalArgumentException ignored) { continue; }
                        String st = headers.get("st");
                        String usn = headers.get("usn");
                        // The first matching reply per host is kept. It matches by ST or by a USN
                        // ending in "::" plus the service; its location may be null, which later
                        // yields the default name.
                        if (!endpoints.containsKey(host) && endpoints.size() < MAX_TVS
                                && (SERVICE.equalsIgnoreCase(st)
                                || usn != null && usn.toLowerCase(Locale.ROOT)
                                .endsWith("::" + SERVICE))) {
                            endpoints.put(host, headers.get("location"));
                        }
                    } catch (SocketTimeoutException ignored) { }
                }
            }
            // Socket is closed by try-with-resources at this point; a cancel during collection
            // ends the scan without further callbacks.
            if (!active(job)) return;
            // All descriptions share one time budget after the SSDP collection loop.
            long descriptionDeadline = SystemClock.elapsedRealtime() + DESCRIPTION_BUDGET_MS;
            // LinkedHashMap keeps hosts in the order their first matching reply arrived, which is
            // the order onFound reports them.
            for (Map.Entry<String, String> endpoint : endpoints.entrySet()) {
                if (!active(job)) return;
                String name = readFriendlyName(job, binding.network, endpoint.getKey(),
                        endpoint.getValue(), descriptionDeadline);
                // A failed or missing description still reports the TV under a generic name.
                if (name == null) name = "LG webOS TV";
                Tv tv = new Tv(name, endpoint.getKey());
                post(job, () -> job.listener.onFound(tv));
            }
            message = endpoints.isEmpty()
                    ? "No LG TV found. Turn the TV on, check the same Wi-Fi, "
                    + "or enter its IP address."
                    : "Found " + endpoints.size() + (endpoints.size() == 1
                    ? " LG TV." : " LG TVs.");
        } catch (SecurityException denied) {
            // Caught before the general handler because SecurityException is also an Exception.
            message = "Local network access is unavailable. Check Wi-Fi and try "
                    + "entering the TV IP address.";
        } catch (Exception ignored) {
            message = "Could not complete the TV search. Check Wi-Fi, "
                    + "or enter the TV IP address.";
        } finally {
            // Runs on every exit path, including the early returns, and releases the multicast
            // lock if it is still held.
            job.closeResources();
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        }
        // A cancelled job reports nothing, not even a failure message.
        if (active(job)) {
            String finished = message;
            post(job, () -> job.listener.onFinished(finished));
        }
    }

    /**
     * Returns null unless the status line is HTTP/1.0 or 1.1 with code 200. Header names are
     * trimmed and lower-cased, reading stops at the first blank line, later duplicates overwrite
     * earlier ones, and lines without a colon after the first character are skipped. Example: "ST:
     * urn:x" becomes key "st", value "urn:x".
     */
    private static Map<String, String> parseResponse(String response) {
        String[] lines = response.split("\\r?\\n");
        // Example: "HTTP/1.1 200 OK" and "HTTP/1.1 200" match, while "HTTP/1.1 2000" does not.
        if (lines.length == 0 || !lines[0].matches("(?i)HTTP/1\\.[01] 200(?: .*|$)")) return null;
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) values.put(lines[i].substring(0, colon).trim()
                    .toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        return values;
    }

    /**
     * Returns null on any failure, timeout, cancellation or oversized body, letting the caller
     * fall back to the default name.
     */
    private String readFriendlyName(Job job, Network network, String expectedHost,
                                    String location, long deadline) {
        HttpURLConnection connection = null;
        try {
            if (location == null || !active(job)
                    || SystemClock.elapsedRealtime() >= deadline) return null;
            URL url = new URL(location);
            // Only plain http URLs without user info or fragment are fetched, and the host must
            // normalize to the same string as the SSDP sender, so the description comes from the
            // device that replied. Port -1 means no explicit port.
            if (!"http".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null
                    || url.getRef() != null
                    || !expectedHost.equals(NetworkSafety.localIpv4(url.getHost()))
                    || url.getPort() != -1 && (url.getPort() < 1 || url.getPort() > 65535)) {
                return null;
            }
            connection = (HttpURLConnection) (network == null ? url.openConnection()
                    : network.openConnection(url));
            // Registering the connection lets stop() disconnect it to end a blocking request.
            if (!job.setConnection(connection)) return null;
            // Redirects are not followed, so a 3xx status fails the 200 check and yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "text/xml, application/xml");
            // Example: with 600 ms left the timeout is 600; with 1,800 ms left it is capped at
            // 1,000.
            int remaining = (int) Math.max(1,
                    deadline - SystemClock.elapsedRealtime());
            int timeout = Math.min(1_000, remaining);
            connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout);
            // An unknown length (-1) passes here; the streamed size check below enforces the limit
            // instead.
            if (connection.getResponseCode() != 200
                    || connection.getContentLengthLong() > MAX_DESCRIPTION_BYTES) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                // Leaving on the deadline with a partial body is rejected by the check after the
                // loop.
                while (active(job) && SystemClock.elapsedRealtime() < deadline) {
                    // Limit each read to the time left before the deadline.
                    int readTimeout = (int) Math.max(1,
                            Math.min(1_000L, deadline - SystemClock.elapsedRealtime()));
                    connection.setReadTimeout(readTimeout);
                    int read = input.read(chunk);
                    if (read == -1) break;
                    if (buffer.size() + read > MAX_DESCRIPTION_BYTES) return null;
                    buffer.write(chunk, 0, read);
                }
            }
            if (!active(job) || SystemClock.elapsedRealtime() >= deadline) return null;
            byte[] description = buffer.toByteArray();
            // ISO-8859-1 maps every byte to one char, so the upper-cased copy can be scanned for
            // ASCII markers without decoding errors.
            String xml = new String(description, StandardCharsets.ISO_8859_1)
                    .toUpperCase(Locale.ROOT);
            if (xml.contains("<!DOCTYPE") || xml.contains("<!ENTITY")) return null;
            XmlPullParser parser = Xml.newPullParser();
            // Disables document-type declaration processing in the parser.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            parser.setInput(new ByteArrayInputStream(description), null);
            for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.nextToken()) {
                if (parser.getEventType() == XmlPullParser.DOCDECL) break;
                // The first element named exactly friendlyName, case-sensitive and without a
                // namespace check, supplies the name.
                if (event == XmlPullParser.START_TAG
                        && "friendlyName".equals(parser.getName())) {
                    // Control and format characters become spaces, the result is trimmed and cut
                    // to 80 characters; an empty name returns null.
                    String name = parser.nextText().replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
                    return name.isEmpty() ? null : name.substring(0, Math.min(80, name.length()));
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Disconnect happens before the connection is cleared from the job; both calls accept
            // a null connection.
            if (connection != null) connection.disconnect();
            job.clearConnection(connection);
        }
        return null;
    }

    // Prefer a Wi-Fi network, then an Ethernet network, that has a local IPv4 address.
    private Binding findLocalBinding() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            Network[] networks = connectivity.getAllNetworks();
            // All networks are checked for Wi-Fi before any is checked for Ethernet, so a Wi-Fi
            // address wins even when Ethernet is listed first.
            for (int wantedTransport : new int[] {NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_ETHERNET}) {
                for (Network candidate : networks) {
                    NetworkCapabilities capabilities =
                            connectivity.getNetworkCapabilities(candidate);
                    if (capabilities == null || !capabilities.hasTransport(wantedTransport)) {
                        continue;
                    }
                    LinkProperties properties = connectivity.getLinkProperties(candidate);
                    if (properties == null) continue;
                    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        // The first address that passes isLocalIpv4 on the first matching network
                        // is used.
                        if (isLocalIpv4(address)) return new Binding(candidate, address);
                    }
                }
            }
        }

        // Fall back to Wi-Fi or Ethernet interfaces by name; other interfaces are never selected.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // The fallback yields a binding with a null Network, so later connections use
        // url.openConnection() instead of Network.openConnection().
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isUp() || networkInterface.isLoopback()
                    || networkInterface.isVirtual()) continue;
            String name = networkInterface.getName().toLowerCase(Locale.ROOT);
            // Only interfaces whose lower-cased names start with wlan, wifi or eth are considered.
            if (!name.startsWith("wlan") && !name.startsWith("wifi")
                    && !name.startsWith("eth")) {
                continue;
            }
            for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                 addresses.hasMoreElements(); ) {
                InetAddress address = addresses.nextElement();
                if (isLocalIpv4(address)) return new Binding(null, address);
            }
        }
        return null;
    }

    /**
     * True only for IPv4 addresses whose text form NetworkSafety.localIpv4 accepts without
     * throwing.
     */
    private static boolean isLocalIpv4(InetAddress address) {
        if (!(address instanceof Inet4Address)) return false;
        try {
            NetworkSafety.localIpv4(address.getHostAddress());
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
