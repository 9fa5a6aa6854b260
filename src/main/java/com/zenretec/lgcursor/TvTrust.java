/*
 * Trusts a TV's TLS server by pinning the lowercase hex SHA-256 of its leaf certificate instead of
 * validating a chain. If a stored fingerprint is given, the certificate must match it; the first
 * accepted fingerprint is saved in observed, and any later handshake on this instance must repeat
 * it.
 */
package com.zenretec.lgcursor;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

final class TvTrust implements X509TrustManager {
    private final String expected;
    /**
     * Set on each accepted handshake; volatile so a thread other than the handshake thread reads
     * the latest value.
     */
    volatile String observed;
    TvTrust(String expectedSha256) { expected = expectedSha256; }
    @Override public void checkClientTrusted(X509Certificate[] c, String t) throws CertificateException { throw new CertificateException("Client certificates unsupported"); }
    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("Missing TV certificate");
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            // x & 255 maps the signed byte to 0..255, so -1 prints as ff rather than ffffffff,
            // giving 64 hex characters.
            StringBuilder b = new StringBuilder(); for (byte x : d) b.append(String.format(Locale.ROOT, "%02x", x & 255));
            String h = b.toString();
            // A null expected means no stored pin, so any certificate passes this check.
            if (expected != null && !expected.equals(h)) throw new CertificateException("TV certificate changed. Forget this TV and pair again.");
            if (observed != null && !observed.equals(h)) throw new CertificateException("TV certificate changed during pairing.");
            observed = h;
        } catch (CertificateException e) { throw e; } catch (Exception e) { throw new CertificateException(e); }
    }
    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
}
