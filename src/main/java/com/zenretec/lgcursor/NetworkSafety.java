package com.zenretec.lgcursor;

import java.net.URI;
import java.net.URISyntaxException;

/** Validates a TV IP before it is used for outbound WebSocket connections. */
public final class NetworkSafety {
    private NetworkSafety() {}

    /** Accept only a TV's non-loopback IPv4 address on a private network. */
    public static String localIpv4(String value) {
        // The -1 limit keeps trailing empty parts, so "10.0.0.1." splits into five parts and is
        // rejected instead of passing as four.
        String[] parts = value.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Enter the TV's local IPv4 address, for example 192.168.1.50.");
        }
        int[] octets = new int[4];
        for (int index = 0; index < 4; index++) {
            // Each part must be one to three ASCII digits, so signs, spaces and empty parts fail
            // here and parseInt cannot overflow.
            if (!parts[index].matches("[0-9]{1,3}")) {
                throw new IllegalArgumentException("Enter a valid TV IPv4 address.");
            }
            octets[index] = Integer.parseInt(parts[index]);
            if (octets[index] > 255) {
                throw new IllegalArgumentException("Enter a valid TV IPv4 address.");
            }
        }
        boolean privateLan =
                octets[0] == 10 ||
                (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) ||
                (octets[0] == 192 && octets[1] == 168) ||
                (octets[0] == 169 && octets[1] == 254);
        // Only a last octet of 255 is refused; a last octet of 0 still passes.
        boolean notBroadcast = octets[3] != 255;
        if (!privateLan || !notBroadcast) {
            throw new IllegalArgumentException("Use the TV's private Wi-Fi or Ethernet IP address.");
        }
        return octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
    }

    /**
     * Accept only a pointer socket URL on the selected TV's host and its
     * SSAP ports, so the TV cannot redirect the pointer connection elsewhere.
     */
    public static String pointerUrl(String value, String host, boolean expectSecure) {
        try {
            URI uri = new URI(value);
            boolean secure = "wss".equals(uri.getScheme());
            boolean plain = "ws".equals(uri.getScheme());
            int port = uri.getPort();
            // A URL without a port gives -1 and is refused. The host must equal the given host
            // exactly. When expectSecure is false, both ws and wss pass.
            if ((!secure && !plain) || (expectSecure && !secure) || !host.equals(uri.getHost()) ||
                    uri.getRawUserInfo() != null || uri.getFragment() != null ||
                    port != 3000 && port != 3001) {
                throw new IllegalArgumentException("TV returned an unexpected pointer endpoint.");
            }
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("TV returned an invalid pointer endpoint.");
        }
    }
}
