/*
 * Builds the text frames the controller sends to the TV. Control-socket messages are SSAP JSON: a
 * register message and generic requests, both assembled through the key/value helper.
 * Pointer-socket frames are newline-separated "key:value" lines ended by a blank line. Movement
 * and scroll values are clamped to fixed ranges, and button names are limited to a fixed set.
 */
package com.zenretec.lgcursor;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Minimal LG SSAP protocol messages used by the controller. */
final class Protocol {
    private Protocol() {}

    /**
     * Takes alternating key and value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. A
     * JSONException from put, such as one caused by a non-finite number, is rethrown unchecked.
     */
    static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                result.put((String) values[index], values[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    /**
     * Builds the SSAP register message for prompt pairing, reusing a stored
     * client key when one is present.
     */
    static String registration(String previousKey) {
        JSONObject manifest = object(
                "manifestVersion", 1,
                "appVersion", "1.0.0",
                "permissions", new JSONArray(Arrays.asList(
                        "CONTROL_AUDIO",
                        "CONTROL_INPUT_JOYSTICK",
                        "CONTROL_MOUSE_AND_KEYBOARD",
                        "LAUNCH")));
        // PROMPT pairing asks the user to accept on the TV screen, not to type a PIN.
        JSONObject payload = object("forcePairing", false, "pairingType", "PROMPT", "manifest", manifest);
        // With no stored key (null or empty), no "client-key" is sent, so the TV treats it as a
        // new pairing.
        if (previousKey != null && !previousKey.isEmpty()) {
            try {
                payload.put("client-key", previousKey);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        // RemoteSession.receive recognises the PROMPT/PIN reply by this fixed "register" id.
        return object("id", "register", "type", "register", "payload", payload).toString();
    }

    static String request(String id, String type, String uri, JSONObject payload) {
        return object(
                "id", id,
                "type", type,
                "uri", "ssap://" + uri,
                "payload", payload == null ? new JSONObject() : payload
        ).toString();
    }

    static String move(double dx, double dy) {
        // Each value is clamped to [-80, 80]. Mixing int bounds with a double gives a double, so
        // dx 120 prints as "80.0".
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) throw new IllegalArgumentException("Invalid movement");
        return "type:move\ndx:" + Math.max(-80, Math.min(80, dx)) +
                "\ndy:" + Math.max(-80, Math.min(80, dy)) + "\ndown:0\n\n";
    }

    static String click() { return "type:click\n\n"; }

    static String button(String name) {
        // Only these names can reach the pointer socket; anything else throws before a frame is
        // built.
        if (!Arrays.asList("HOME", "BACK", "UP", "DOWN", "LEFT", "RIGHT", "ENTER", "QMENU").contains(name)) {
            throw new IllegalArgumentException("Unsupported button");
        }
        return "type:button\nname:" + name + "\n\n";
    }

    static String scroll(int dx, int dy) {
        // Scroll steps are clamped to [-5, 5]; for example, dy -9 is sent as "-5".
        return "type:scroll\ndx:" + Math.max(-5, Math.min(5, dx)) +
                "\ndy:" + Math.max(-5, Math.min(5, dy)) + "\n\n";
    }
}
