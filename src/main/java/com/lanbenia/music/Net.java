/*
 * Builds and uses HTTPS clients that talk to a paired PC music server at a private-network
 * address, and that can fall back to one fixed remote server. validate checks a pairing config.
 * client turns that config into an OkHttp client that trusts only the certificate whose SHA-256
 * fingerprint equals the config's pin, adds a bearer token and reroutes failed requests to the
 * remote base. json, failure and read run a request and cap the size of its body. The static
 * remoteUntil map is shared by every client built here, so a successful fallback also steers later
 * clients with the same base URL to the remote server.
 */
package com.lanbenia.music;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class Net {
    public static final String REMOTE = "https://remote.example/music";
    /**
     * Maps a paired base URL to the SystemClock.elapsedRealtime() millisecond time until which
     * requests go straight to the remote server; it is written only after a successful remote
     * fallback.
     */
    private static final ConcurrentHashMap<String, Long> remoteUntil = new ConcurrentHashMap<>();

    /**
     * Throws IOException for a bad pairing config and returns normally only when every check
     * passes; client calls it before using any field, and getString throws when "url" or "pin" is
     * absent.
     */
    public static void validate(JSONObject c) throws Exception {
        URI u = new URI(c.getString("url"));
        String h = u.getHost();
        if (!"https".equals(u.getScheme()) || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null || u.getPath() != null && !u.getPath().isEmpty() || h == null)
            throw new IOException("Use the pairing code shown by Jester Music on your PC.");
        // The host must be a literal IPv4 address in the 10., 127., 192.168. or 172.16 to 172.31
        // ranges; host names never match.
        if (!h.matches("(?:10|127)\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|192\\.168\\.\\d{1,3}\\.\\d{1,3}|172\\.(?:1[6-9]|2[0-9]|3[01])\\.\\d{1,3}\\.\\d{1,3}"))
            throw new IOException("Invalid home music server address.");
        // An absent remoteUrl is allowed, and a present one must equal REMOTE exactly.
        if (!c.optString("remoteUrl").isEmpty() && !REMOTE.equals(c.optString("remoteUrl")))
            throw new IOException("Unrecognized remote music server.");
        // The pin has the exact shape fingerprint produces, so the two can be compared with
        // equals.
        if (!c.getString("pin").matches("[a-f0-9]{64}"))
            throw new IOException("Invalid PC identity. Scan a new pairing code.");
    }

    public static String fingerprint(X509Certificate cert) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        StringBuilder out = new StringBuilder();
        // Masking with 255 keeps negative bytes from sign-extending, so each byte gives exactly
        // two lowercase digits and the 32-byte digest becomes 64 characters.
        for (byte b : d) out.append(String.format(Locale.US, "%02x", b & 255));
        return out.toString();
    }

    /**
     * Redirects are off in every client built here, so a response cannot move a request to another
     * host.
     */
    public static OkHttpClient client(JSONObject c) throws Exception {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false);
        // Without a pin there is nothing to pin against, so this client keeps the platform's
        // default certificate checks.
        if (c == null || !c.has("pin")) return b.build();
        validate(c);
        String pin = c.getString("pin"), baseUrl = c.getString("url"), token = c.optString("token"), remoteBase = c.optString("remoteUrl");
        // No socket factory is set here, so the remote client uses the platform's default
        // certificate checks rather than the pin, and it allows a longer connect timeout than the
        // two seconds given to the local network.
        OkHttpClient remoteClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false)
                .build();
        // Only the PC certificate whose SHA-256 matches the paired pin is accepted
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { throw new CertificateException("Client certificates are not used"); }
            // Only the leaf certificate chain[0] is compared with the pin and checked for its
            // validity dates; the rest of the chain is not examined.
            public void checkServerTrusted(X509Certificate[] chain, String a) throws CertificateException {
                try {
                    if (chain.length == 0 || !pin.equals(fingerprint(chain[0]))) throw new CertificateException("PC identity changed. Pair again from the desktop.");
                    chain[0].checkValidity();
                } catch (Exception e) { throw new CertificateException("PC identity could not be verified.", e); }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{tm}, new SecureRandom());
        // Hostname matching is replaced by requiring the configured host and the pinned leaf
        // certificate again; any exception, such as an unverified session, yields false.
        b.sslSocketFactory(ssl.getSocketFactory(), tm).hostnameVerifier((host, session) -> {
            try { return host.equals(new URI(baseUrl).getHost()) && pin.equals(fingerprint((X509Certificate)session.getPeerCertificates()[0])); }
            catch (Exception e) { return false; }
        });
        b.addInterceptor(chain -> {
            Request r = chain.request();
            // Only URLs under the paired base plus "/v1/" may be sent, which also guarantees that
            // cutting baseUrl.length() characters off below leaves the "/v1/..." path.
            if (!r.url().toString().startsWith(baseUrl + "/v1/")) throw new IOException("Unexpected music server address.");
            Request.Builder nb = r.newBuilder();
            if (!token.isEmpty()) nb.header("Authorization", "Bearer " + token);
            Request local = nb.build(), remote = remoteBase.isEmpty() ? null : local.newBuilder()
                    .url(remoteBase + r.url().toString().substring(baseUrl.length()))
                    .build();
            // After a successful remote fallback, keep using the remote server for a while
            if (remote != null && remoteUntil.getOrDefault(baseUrl, 0L) > SystemClock.elapsedRealtime())
                return remoteClient.newCall(remote).execute();
            // The local server is tried first unless the remote window checked above is still
            // open.
            try {
                return chain.proceed(local);
            } catch (IOException e) {
                // TLS errors are not retried remotely, so a pin mismatch reaches the caller, and a
                // cancelled call is not restarted.
                if (remote == null || e instanceof SSLException || chain.call().isCanceled())
                    throw e;
                // Pairing only falls back when the PC could not be reached at all
                boolean idempotent = !chain.request().url().encodedPath().equals("/v1/pair") ||
                        e instanceof ConnectException || e instanceof NoRouteToHostException;
                // Every path other than /v1/pair falls back on any IOException, including a read
                // failure after the request was sent.
                if (!idempotent) throw e;
                Response tunnel = remoteClient.newCall(remote).execute();
                // An unsuccessful remote response is still returned to the caller, but it does not
                // open the 180-second remote window.
                if (tunnel.isSuccessful())
                    remoteUntil.put(baseUrl, SystemClock.elapsedRealtime() + 180_000L);
                return tunnel;
            }
        });
        return b.build();
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, through a new client from
     * client(c), and parses the reply as a JSON object.
     */
    public static JSONObject json(JSONObject c, String path, JSONObject body) throws Exception {
        Request.Builder b = new Request.Builder().url(c.getString("url") + path);
        if (body != null) b.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response r = client(c).newCall(b.build()).execute()) {
            if (!r.isSuccessful()) {
                // Only /v1/playlist failures read the server's message; every other path maps the
                // status code through failure.
                if (!path.equals("/v1/playlist")) throw failure(r.code());
                String message = "Playlist could not be saved. Check your connection and try again.";
                try {
                    String remote = new JSONObject(new String(read(r.body(), 16384), StandardCharsets.UTF_8))
                            .optString("error");
                    // The server's "error" text replaces the default only when it has 1 to 200
                    // characters; a non-JSON body, or one over 16384 bytes, keeps the default.
                    if (!remote.isEmpty() && remote.length() <= 200) message = remote;
                } catch (Exception ignored) {}
                throw new IOException(message);
            }
            // Success bodies are limited to 20971520 bytes by read before parsing.
            return new JSONObject(new String(read(r.body(), 20971520), StandardCharsets.UTF_8));
        }
    }

    /**
     * Turns a status code into a user-facing exception; for example, 500 gives "PC returned 500.
     * Try syncing again."
     */
    public static IOException failure(int code) {
        return new IOException(code == 401 ? "Pairing expired or phone disconnected. Pair again on the PC." :
                code == 404 ? "This song is unavailable on the PC." :
                "PC returned " + code + ". Try syncing again.");
    }

    /**
     * Reads the whole body into memory and fails as soon as more than max bytes have arrived, so a
     * body of exactly max bytes is accepted.
     */
    public static byte[] read(ResponseBody body, int max) throws IOException {
        if (body == null) throw new IOException("Empty response");
        // try-with-resources closes the body stream on both success and error.
        try (InputStream in = body.byteStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[32768];
            int total = 0, count;
            while ((count = in.read(b)) != -1) {
                total += count;
                if (total > max) throw new IOException("Response too large");
                out.write(b, 0, count);
            }
            return out.toByteArray();
        }
    }
}
