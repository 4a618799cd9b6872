package app.crypto;

import app.crash.util.SignatureUtils;

import java.nio.charset.StandardCharsets;

/**
 * Stable digest of a text, used as the id of an exception record.
 */
public class StringCrypto {

    /**
     * Lowercase SHA-256 hex of the UTF-8 bytes: the same text always gives the same id.
     */
    public static String digest(String content) {
        // A null content throws before any hashing.
        return SignatureUtils.sha256Hex(content.getBytes(StandardCharsets.UTF_8));
    }
}
