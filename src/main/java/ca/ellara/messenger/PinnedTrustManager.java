/*
 * Accepts a server only when the SHA-256 of its leaf certificate's encoding equals the byte array
 * given at construction, and refuses every client certificate. The digest comparison uses
 * MessageDigest.isEqual, and any mismatch is reported as a CertificateException.
 */
package ca.ellara.messenger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
        final byte[] want;

        public PinnedTrustManager(byte[] want) {
            this.want = want;
        }

        public Void rejectClientCertificate(X509Certificate[] chain, String authType) throws CertificateException {
            // Always throws, so checkClientTrusted can never return normally.
            throw new CertificateException("no client auth");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            rejectClientCertificate(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            MessageDigest sha256;
            try {
                sha256 = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // Passes the NoSuchAlgorithmException on unchanged, as if it were unchecked,
                // instead of converting it to a CertificateException.
                throw rethrowUnchecked(e);
            }
            // Only the leaf, chain[0], is pinned. The SHA-256 of its DER encoding must equal want
            // exactly, so any reissued leaf fails.
            byte[] encoded = chain[0].getEncoded();
            if (!MessageDigest.isEqual(sha256.digest(encoded), this.want)) {
                throw new CertificateException("pin mismatch");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array: no issuer is advertised, and trust depends only on the pin.
            return new X509Certificate[0];
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // At the call site T is inferred as RuntimeException, so the compiler asks for no
            // declaration. The erased cast lets the original exception propagate, and the return
            // type lets callers write throw.
            throw (T) thrown;
        }
    }
