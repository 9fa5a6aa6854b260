/*
 * Checks the text Protocol builds: pointer frames as key:value lines closed by a blank line, plus
 * JSON registration and request messages.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

public class ProtocolTest {
    /**
     * move clamps each axis to ±80, so 120 becomes 80.0 and −1e9 becomes −80.0, and it rejects NaN
     * and infinity. scroll clamps to ±5 and writes integers. button allows only known names, so
     * POWER and a name smuggling in a second frame are both refused.
     */
    @Test public void pointerFramesAreClampedAndChecked() {
        assertEquals("type:move\ndx:80.0\ndy:-2.5\ndown:0\n\n", Protocol.move(120, -2.5));
        assertEquals("type:move\ndx:-80.0\ndy:80.0\ndown:0\n\n", Protocol.move(-1e9, 81));
        assertThrows(IllegalArgumentException.class, () -> Protocol.move(Double.NaN, 0));
        assertThrows(IllegalArgumentException.class, () -> Protocol.move(0, Double.POSITIVE_INFINITY));
        assertEquals("type:scroll\ndx:5\ndy:-5\n\n", Protocol.scroll(9, -12));
        assertEquals("type:button\nname:ENTER\n\n", Protocol.button("ENTER"));
        assertThrows(IllegalArgumentException.class, () -> Protocol.button("POWER"));
        assertThrows(IllegalArgumentException.class, () -> Protocol.button("HOME\n\ntype:click"));
    }

    @Test public void registrationCarriesOnlyAUsableKey() throws Exception {
        JSONObject known = new JSONObject(Protocol.registration("k1"));
        assertEquals("register", known.getString("id"));
        assertEquals("register", known.getString("type"));
        assertEquals("PROMPT", known.getJSONObject("payload").getString("pairingType"));
        assertEquals("k1", known.getJSONObject("payload").getString("client-key"));
        assertFalse(new JSONObject(Protocol.registration("")).getJSONObject("payload").has("client-key"));
        assertFalse(new JSONObject(Protocol.registration(null)).getJSONObject("payload").has("client-key"));
        JSONObject request = new JSONObject(Protocol.request("r7", "subscribe", "audio/getVolume", null));
        assertEquals("ssap://audio/getVolume", request.getString("uri"));
        assertEquals(0, request.getJSONObject("payload").length());
    }
}
