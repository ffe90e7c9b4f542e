/*
 * Turns raw feed bytes into a verified release. A JSON wrapper limited to schema, keyId, payload
 * and signature must have schema 1 and the expected key id. UpdatePolicy.signedPayload checks the
 * signature with the given key and returns the payload bytes. That payload is limited to known
 * fields, read into a Release with strict type checks, and passed with the caller's time and SDK
 * level to UpdatePolicy.release. Release keeps the full envelope text so UpdateManager can save it
 * and parse it again later.
 */
package com.lanbenia.music;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

final class UpdateMetadata {
    static final class Release {
        final String envelope; final String packageName; final String versionName; final String apkUrl;
        final String sha256; final String certificateSha256; final String publishedAt; final String expiresAt;
        final long versionCode; final long bytes; final int minSdk; final String releaseNotes;
        /**
         * JSONObject.get throws when a key is missing, so every field except releaseNotes is
         * required.
         */
        Release(JSONObject payload, String envelope) throws Exception {
            this.envelope = envelope; packageName = string(payload, "packageName"); versionName = string(payload, "versionName");
            apkUrl = string(payload, "apkUrl"); sha256 = string(payload, "sha256"); certificateSha256 = string(payload, "certificateSha256");
            publishedAt = string(payload, "publishedAt"); expiresAt = string(payload, "expiresAt");
            versionCode = integer(payload, "versionCode"); bytes = integer(payload, "bytes");
            // Example: minSdk 24 is rejected and 26 is accepted; the upper bound makes the int
            // cast lossless.
            long sdk = integer(payload, "minSdk"); if (sdk < 26 || sdk > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid minimum Android version.");
            // When releaseNotes is absent the notes are empty; when present they must be a string.
            minSdk = (int) sdk; releaseNotes = payload.has("releaseNotes") ? string(payload, "releaseNotes") : "";
            if (releaseNotes.length() > 2000) throw new IllegalArgumentException("The update notes are too long.");
        }
    }

    /**
     * Accepts only JSON strings; a number is rejected rather than turned into text.
     */
    private static String string(JSONObject source, String field) throws Exception { Object value = source.get(field); if (!(value instanceof String)) throw new IllegalArgumentException("Invalid update field."); return (String) value; }
    /**
     * Accepts only the integral types org.json produces. For example, 42 passes, while "42" (a
     * String) or 42.5 (a Double) throws.
     */
    private static long integer(JSONObject source, String field) throws Exception { Object value = source.get(field); if (!(value instanceof Integer || value instanceof Long)) throw new IllegalArgumentException("Invalid update number."); return ((Number) value).longValue(); }

    // Rejects any key outside the allowed set.
    private static void fields(JSONObject source, String... allowed) {
        HashSet<String> set = new HashSet<>(Arrays.asList(allowed));
        // Checks only for extra keys; missing keys are caught later by get().
        for (Iterator<String> keys = source.keys(); keys.hasNext();) if (!set.contains(keys.next())) throw new IllegalArgumentException("Unsupported update metadata.");
    }

    static Release parse(byte[] bytes, PublicKey key, long currentTimeMillis, int sdkInt) throws Exception {
        // The size limit is applied before any decoding or JSON parsing.
        if (bytes.length > UpdatePolicy.MAX_FEED) throw new IllegalArgumentException("The update feed is too large.");
        String envelope = new String(bytes, StandardCharsets.UTF_8);
        JSONObject wrapper = new JSONObject(envelope); fields(wrapper, "schema", "keyId", "payload", "signature");
        if (integer(wrapper, "schema") != 1 || !UpdatePolicy.KEY_ID.equals(string(wrapper, "keyId"))) throw new IllegalArgumentException("The update signing key is not recognized.");
        // Only the bytes returned by the signature check are parsed, never the wrapper's other
        // text.
        byte[] payloadBytes = UpdatePolicy.signedPayload(string(wrapper, "payload"), string(wrapper, "signature"), key);
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        fields(payload, "packageName", "versionCode", "versionName", "minSdk", "apkUrl", "bytes", "sha256", "certificateSha256", "publishedAt", "expiresAt", "releaseNotes");
        // Keeps the whole decoded envelope rather than the payload, because a later parse() needs
        // the signature too.
        Release release = new Release(payload, envelope);
        // Policy checks run last, on typed fields, using the time and SDK the caller supplies.
        UpdatePolicy.release(release.packageName, release.versionCode, release.versionName, release.minSdk, release.apkUrl,
                release.bytes, release.sha256, release.certificateSha256, release.publishedAt, release.expiresAt, currentTimeMillis, sdkInt);
        return release;
    }
}
