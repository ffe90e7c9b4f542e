/*
 * Downloads the update feed and APK over HTTPS through a replaceable connection opener, streaming
 * each response while enforcing size limits, an overall time limit and a pause flag. feed reads
 * the fixed feed address under only the MAX_FEED cap and returns the raw bytes; apk checks the
 * release's address and passes its signed size and SHA-256 to read, which rejects any non-200
 * status, encoded body, or size or digest mismatch.
 */
package com.lanbenia.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** HTTPS-only update transport; redirects and cleartext are rejected, while content stays verified. */
final class UpdateTransport {
    /**
     * Lets another opener be supplied through the second constructor in place of
     * URL.openConnection.
     */
    interface Connections { HttpsURLConnection open(URL url) throws IOException; }
    private final Connections connections;

    UpdateTransport() { this(url -> (HttpsURLConnection) url.openConnection()); }
    UpdateTransport(Connections connections) { this.connections = connections; }

    byte[] feed(BooleanSupplier paused) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // -1 and null switch off the exact-size and digest checks, so the returned bytes are
        // checked only against MAX_FEED.
        read(UpdatePolicy.FEED, out, UpdatePolicy.MAX_FEED, -1, null, paused);
        return out.toByteArray();
    }

    void apk(UpdateMetadata.Release release, OutputStream out,
        BooleanSupplier paused) throws Exception {
        UpdatePolicy.apkUri(release.apkUrl);
        read(release.apkUrl, out, UpdatePolicy.MAX_APK, release.bytes, release.sha256, paused);
    }

    void read(String link, OutputStream out, long maxBytes, long expectedBytes,
        String expectedSha, BooleanSupplier paused) throws Exception {
        // The link must be exactly the feed address or pass apkUri, so read called directly cannot
        // reach another host.
        if (!UpdatePolicy.FEED.equals(link)) UpdatePolicy.apkUri(link);
        if (paused.getAsBoolean()) throw new IOException("Update operation paused.");
        HttpsURLConnection connection = connections.open(new URL(link));
        // Redirects are not followed, so a 3xx status ends in the redirect error instead of
        // fetching another location.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", expectedSha == null ? "application/json"
            : "application/vnd.android.package-archive, application/octet-stream");
        // Requesting and requiring identity encoding keeps the counted and hashed bytes identical
        // to those the signed size and digest describe.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) throw new IOException(status >= 300 && status < 400
                ? "Update redirects are not allowed." : "The update server is temporarily unavailable.");
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                throw new IOException("Unexpected update encoding.");
            // getContentLengthLong returns -1 when the length is unknown; then only the streaming
            // checks below apply.
            long length = connection.getContentLengthLong();
            if (length > maxBytes || (expectedBytes >= 0 && length >= 0 && length != expectedBytes))
                throw new IOException("The update size does not match its signed description.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // One overall limit of 180 seconds measured with nanoTime, checked after each read;
            // the 20-second read timeout only bounds a single stalled read.
            long deadline = System.nanoTime() + 180_000_000_000L;
            long total = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32 * 1024]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (paused.getAsBoolean() || System.nanoTime() > deadline)
                        throw new IOException("Update download paused. It will retry when the app is open.");
                    total += read;
                    // Checked before writing, so out never receives bytes past the limit, though
                    // it may hold partial data when any exception is thrown.
                    if (total > maxBytes || (expectedBytes >= 0 && total > expectedBytes))
                        throw new IOException("The update exceeds its signed size.");
                    digest.update(buffer, 0, read); out.write(buffer, 0, read);
                }
            }
            // && binds tighter than ||, so this fails when a required size differs or a required
            // digest differs, for example 999 bytes received of 1,000 expected.
            if (expectedBytes >= 0 && total != expectedBytes || expectedSha != null
                && !expectedSha.equals(UpdatePolicy.hex(digest.digest())))
                throw new IOException("The update download could not be verified.");
        } finally { connection.disconnect(); }
    }
}
