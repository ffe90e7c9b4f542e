/*
 * Stand-in for the update feed's host, which is not part of this repository. It serves, over HTTPS
 * on 127.0.0.1 (OkHttp's MockWebServer), a feed signed with stubs/update-signing-private.pem (the
 * private half of res/raw/update_signing_public) and the package bytes at the release's apkUrl
 * path. The app keeps its fixed feed address: open(URL) sends its requests here instead, for
 * UpdateTransport's Connections seam.
 */
package com.lanbenia.music.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

public final class UpdateHost implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final SSLSocketFactory trust;
    private final String feed, apkPath;
    private final byte[] apk;

    /**
     * Publishes one release of the given version and bytes, pinned to the given signing
     * certificate; with tampered set, the signature does not match the payload.
     */
    public UpdateHost(String versionName, long versionCode, byte[] apk, String certificateSha256, boolean tampered) throws Exception {
        this.apk = apk; apkPath = "/downloads/files/JesterMusic-" + versionName + ".apk";
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory();
        Instant now = Instant.now();
        feed = sign(new JSONObject().put("packageName", "com.lanbenia.music").put("versionCode", versionCode)
            .put("versionName", versionName).put("minSdk", 26).put("apkUrl", "https://www.music-updates.example" + apkPath)
            .put("bytes", apk.length).put("sha256", PcServer.hex(MessageDigest.getInstance("SHA-256").digest(apk)))
            .put("certificateSha256", certificateSha256).put("publishedAt", now.minus(Duration.ofHours(1)).toString())
            .put("expiresAt", now.plus(Duration.ofDays(30)).toString()).toString(), tampered);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if ("/updates/jester-music/android/stable.json".equals(request.getPath())) return new MockResponse().setBody(feed);
                if (apkPath.equals(request.getPath())) return new MockResponse().setBody(new Buffer().write(UpdateHost.this.apk));
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Opens the app's update address on this host, trusting its certificate. */
    public HttpsURLConnection open(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", "127.0.0.1", server.getPort(), url.getFile()).openConnection();
        connection.setSSLSocketFactory(trust); return connection;
    }
    public int requests() { return server.getRequestCount(); }

    /** The feed's envelope around a payload, signed with the update key (broken when tampered). */
    public static String sign(String payload, boolean tampered) throws Exception {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA"); signer.initSign(key()); signer.update(bytes);
        byte[] signature = signer.sign(); if (tampered) signature[10] ^= 1;
        return new JSONObject().put("schema", 1).put("keyId", "jester-music-android-20260926")
            .put("payload", Base64.getEncoder().encodeToString(bytes)).put("signature", Base64.getEncoder().encodeToString(signature)).toString();
    }
    private static PrivateKey key() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/update-signing-private.pem")), StandardCharsets.US_ASCII);
        String body = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END PRIVATE KEY-----"));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
    }

    @Override public void close() throws IOException { server.shutdown(); }
}
