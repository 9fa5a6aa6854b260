/*
 * Checks NetworkSafety's two address checks, each of which returns a cleaned value or throws
 * IllegalArgumentException with the message the user sees. refused asserts both the throw and its
 * exact text, using the address as the failure label.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NetworkSafetyTest {
    private static void refused(String address, String message) {
        assertEquals(address, message,
                assertThrows(IllegalArgumentException.class, () -> NetworkSafety.localIpv4(address)).getMessage());
    }

    @Test public void onlyPrivateIpv4AddressesAreAccepted() {
        assertEquals("10.0.0.7", NetworkSafety.localIpv4(" 10.0.0.7 "));
        assertEquals("172.31.255.1", NetworkSafety.localIpv4("172.31.255.1"));
        assertEquals("169.254.3.4", NetworkSafety.localIpv4("169.254.3.4"));
        assertEquals("192.168.1.25", NetworkSafety.localIpv4("192.168.001.025"));
        for (String shape : new String[] {"10.0.0.1.", "1.2.3", "tv.local"}) {
            refused(shape, "Enter the TV's local IPv4 address, for example 192.168.1.50.");
        }
        for (String octets : new String[] {"10.0.0.256", "10.0.0.+1", "10.0.0.1234", "10.0..1"}) {
            refused(octets, "Enter a valid TV IPv4 address.");
        }
        for (String outside : new String[] {"8.8.8.8", "127.0.0.1", "172.32.0.1", "172.15.0.1",
                "192.169.1.1", "192.168.1.255"}) {
            refused(outside, "Use the TV's private Wi-Fi or Ethernet IP address.");
        }
    }

    /**
     * With secure true, only wss on the TV's host at port 3001 passes; with false, ws or wss on
     * port 3000 passes. Any other host, port or scheme, a missing port, user info or a fragment
     * gives the unexpected message, and an unparsable URL gives the invalid one.
     */
    @Test public void pointerUrlMustBeOnTheTvsHostAndPorts() {
        assertEquals("wss://10.77.0.2:3001/p", NetworkSafety.pointerUrl("wss://10.77.0.2:3001/p", "10.77.0.2", true));
        assertEquals("wss://10.77.0.2:3000/p", NetworkSafety.pointerUrl("wss://10.77.0.2:3000/p", "10.77.0.2", false));
        assertEquals("ws://10.77.0.2:3000/p", NetworkSafety.pointerUrl("ws://10.77.0.2:3000/p", "10.77.0.2", false));
        for (String url : new String[] {"ws://10.77.0.2:3000/p", "wss://10.77.0.3:3001/p",
                "wss://10.77.0.2:8080/p", "wss://10.77.0.2/p", "wss://me@10.77.0.2:3001/p",
                "wss://10.77.0.2:3001/p#x", "https://10.77.0.2:3001/p"}) {
            assertEquals(url, "TV returned an unexpected pointer endpoint.", assertThrows(IllegalArgumentException.class,
                    () -> NetworkSafety.pointerUrl(url, "10.77.0.2", true)).getMessage());
        }
        assertEquals("TV returned an invalid pointer endpoint.", assertThrows(IllegalArgumentException.class,
                () -> NetworkSafety.pointerUrl("wss://10.77.0.2:3001/a b", "10.77.0.2", true)).getMessage());
    }
}
