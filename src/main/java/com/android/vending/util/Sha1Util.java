package com.android.vending.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 helpers whose results are Base64 encoded in the web-safe alphabet.
 */
public class Sha1Util {

    /**
     * Simple wrapper class to package up a hash value and the total number of bytes
     * processed during the digest. These are used as a crude means to determine
     * whether a download matches the server.
     */
    private static class DigestResult {
        public final long byteCount;
        public final String sha1HashBase64;

        private DigestResult(String sha1HashBase64, long byteCount) {
            this.byteCount = byteCount;
            this.sha1HashBase64 = sha1HashBase64;
        }
    }

    /** Verifies that the values in the input stream match the expected values. */
    public static boolean verify(InputStream inStream, String expectedHashValue,
            long expectedNumBytes) throws IOException {
        DigestResult result = digest(inStream);
        // The hash and the byte count must both match. A null expectedHashValue throws
        // NullPointerException.
        return expectedHashValue.equals(result.sha1HashBase64)
                && result.byteCount == expectedNumBytes;
    }

    /**
     * Encodes a string using SHA-1 and then encodes it using Base64, returning
     * the encoded result as a String.
     *
     * @param toHash value to hash
     * @return a securely encoded string
     */
    public static String secureHash(String toHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset. Non-ASCII input can therefore hash
            // differently where that default differs.
            digest.update(toHash.getBytes());
            byte[] sha1hash = digest.digest();
            return Base64.encodeWebSafe(sha1hash, false);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static DigestResult digest(InputStream inStream) throws IOException {
        byte[] inputBuf = new byte[1024];
        long totalBytesRead = 0;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            int numBytesRead = 0;
            // read returns -1 only at end of stream, which ends the loop.
            while ((numBytesRead = inStream.read(inputBuf)) >= 0) {
                // Zero-byte reads add nothing and are skipped.
                if (numBytesRead == 0) {
                    continue;
                }
                // Only the first numBytesRead bytes are fresh; the rest of the buffer still holds
                // bytes from an earlier read.
                if (numBytesRead == inputBuf.length) {
                    // We can re-use the allocated buffer
                    digest.update(inputBuf);
                } else {
                    // we allocate a new buffer
                    byte[] truncatedBuf = new byte[numBytesRead];
                    System.arraycopy(inputBuf, 0, truncatedBuf, 0,
                            numBytesRead);
                    digest.update(truncatedBuf);
                }
                // The count covers exactly the bytes that were hashed.
                totalBytesRead += numBytesRead;
            }
            // The stream is closed here once it has been fully read.
            inStream.close();
            byte[] sha1hash = digest.digest();
            return new DigestResult(Base64.encodeWebSafe(sha1hash, false), totalBytesRead);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
