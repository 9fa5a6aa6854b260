package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TvDiscovery's checks on the replies to its search and on the descriptions they point at. */
@RunWith(RobolectricTestRunner.class)
public class TvDiscoveryTest {
    /**
     * The search target a counted reply must name, either in ST or after the "::" at the end of
     * USN.
     */
    private static final String ST = "urn:lge-com:service:webos-second-screen:1";
    private final List<MulticastSocket> responders = new ArrayList<>();
    private final MockWebServer descriptions = new MockWebServer();

    /**
     * Closing each multicast socket makes its blocked receive throw, which ends that responder's
     * thread.
     */
    @After public void off() throws IOException {
        for (MulticastSocket socket : responders) socket.close();
        descriptions.shutdown();
    }

    /** Answers each search with these replies, from this address. */
    private void responder(String address, String... replies) throws IOException {
        // Both responders bind port 1900, which works because MulticastSocket turns on address
        // reuse, so each gets its own copy of every search.
        MulticastSocket socket = new MulticastSocket(1900);
        socket.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("tv0"));
        responders.add(socket);
        // Replies go out from a socket bound to the given address, so their source address is the
        // TV's host whatever LOCATION says.
        DatagramSocket out = new DatagramSocket(new InetSocketAddress(address, 0));
        Thread thread = new Thread(() -> {
            try (out) {
                while (true) {
                    DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(search);
                    for (String reply : replies) {
                        // The blank line closes the reply's headers, so its last header line ends
                        // like the others.
                        byte[] data = (reply + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                        out.send(new DatagramPacket(data, data.length, search.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
                // The test is over.
            }
        });
        // Daemon, so a thread stuck in receive cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static String description(String name) {
        return "<?xml version=\"1.0\"?><root><device><friendlyName>" + name + "</friendlyName></device></root>";
    }

    @Test public void onlyMatchingRepliesCountAndNamesComeFromTheTvsOwnDescription() throws Exception {
        // 107 characters with a tab; the expected name turns the tab into a space and keeps the
        // first 80, that is "Den TV " and 73 x's.
        String longName = "Den\tTV " + "x".repeat(100);
        descriptions.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(description(request.getPath().equals("/den.xml")
                        ? longName : "Wrong reply " + request.getPath()));
            }
        });
        descriptions.start(InetAddress.getByName("10.77.0.3"), 8080);
        String at = "\r\nLOCATION: http://10.77.0.3:8080/";
        // Of these three, only the last should count: the first is a 404 and the second names the
        // DIAL service. Any other path would yield a name starting "Wrong reply", which would show
        // up in found.
        responder("10.77.0.3", "HTTP/1.1 404 Not Found\r\nST: " + ST + at + "404.xml",
                "HTTP/1.1 200 OK\r\nST: urn:dial-multiscreen-org:service:dial:1" + at + "dial.xml",
                "HTTP/1.1 200 OK\r\nUSN: uuid:1::" + ST + at + "den.xml");
        responder("10.77.0.2", "HTTP/1.1 200 OK\r\nST: " + ST + at + "den.xml");

        Set<String> found = new TreeSet<>();
        // One-slot array so the listener can set the message from inside its anonymous class.
        String[] finished = {null};
        TvDiscovery discovery = new TvDiscovery(RuntimeEnvironment.getApplication());
        discovery.discover(new TvDiscovery.Listener() {
            public void onFound(TvDiscovery.Tv tv) { found.add(tv.host + " " + tv.name); }
            public void onFinished(String message) { finished[0] = message; }
        });
        Screen.stepClockUntil(() -> finished[0] != null);
        discovery.close();
        assertEquals("Found 2 LG TVs.", finished[0]);
        assertEquals(Set.of("10.77.0.2 LG webOS TV", "10.77.0.3 " + ("Den TV " + "x".repeat(100)).substring(0, 80)),
                found);
    }
}
