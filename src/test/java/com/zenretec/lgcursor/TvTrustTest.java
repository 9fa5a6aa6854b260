/*
 * Checks TvTrust's certificate pinning with two freshly generated certificates: pinning the first
 * chain it sees, accepting it again, and refusing a different, empty or client chain.
 */
package com.zenretec.lgcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class TvTrustTest {
    /**
     * Each builder makes its own key pair, so TV and OTHER always differ.
     */
    private static final X509Certificate[] TV = {new HeldCertificate.Builder().build().certificate()};
    private static final X509Certificate[] OTHER = {new HeldCertificate.Builder().build().certificate()};

    private static String refused(TvTrust trust, X509Certificate[] chain) {
        return assertThrows(CertificateException.class, () -> trust.checkServerTrusted(chain, "RSA")).getMessage();
    }

    @Test public void firstCertificateIsPinnedAndAnyOtherRefused() throws Exception {
        TvTrust first = new TvTrust(null);
        first.checkServerTrusted(TV, "RSA");
        // With no pin given, the first chain checked is accepted and recorded in observed, which
        // later serves as the pin.
        assertEquals(64, first.observed.length());
        assertEquals("TV certificate changed during pairing.", refused(first, OTHER));
        TvTrust pinned = new TvTrust(first.observed);
        pinned.checkServerTrusted(TV, "RSA");
        // A fresh TvTrust built from the pin gives the message for a known TV, unlike the one
        // still pairing.
        assertEquals("TV certificate changed. Forget this TV and pair again.", refused(new TvTrust(first.observed), OTHER));
        assertEquals("Missing TV certificate", refused(pinned, new X509Certificate[0]));
        // Client chains are refused even when they match the pin.
        assertThrows(CertificateException.class, () -> pinned.checkClientTrusted(TV, "RSA"));
    }
}
