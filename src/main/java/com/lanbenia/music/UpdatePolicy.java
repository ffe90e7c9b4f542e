/*
 * Holds the fixed update source, package name, signing-certificate digest and size limits,
 * together with the checks an update must pass, each throwing IllegalArgumentException with a
 * user-facing message on failure. The methods share only these constants: signedPayload verifies a
 * feed's RSA signature with a key from publicKey, release checks the decoded fields, apkUri
 * restricts download addresses, hash and hex produce the lowercase hexadecimal SHA-256 form that
 * release demands, and archive and newer compare a candidate package with the installed one.
 */
package com.lanbenia.music;

import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;

/** Fixed trust anchors and semantic checks for updates. */
final class UpdatePolicy {
    /**
     * The only link that read accepts without passing apkUri.
     */
    static final String FEED = "https://www.music-updates.example/updates/jester-music/android/stable.json";
    static final String PACKAGE = "com.lanbenia.music";
    static final String KEY_ID = "jester-music-android-20260926";
    /**
     * Compared by exact string equality, so certificate values passed in must use this same
     * lowercase hex form.
     */
    static final String CERTIFICATE = "5734d5ca0f8fde2e64f450091eb4f0a83c62e52082f6f40977457507231a9fb9";
    /**
     * 16,384 bytes; it also caps the Base64 payload text in signedPayload, whose decoded payload
     * may be at most MAX_FEED - 6144 = 10,240 bytes.
     */
    static final int MAX_FEED = 16 * 1024;
    static final int MAX_APK = 20 * 1024 * 1024;
    /**
     * Accepts only an https URI on the fixed host with the default port, no user info, query or
     * fragment, and a raw path of JesterMusic-X.Y.Z.apk under /downloads/files/ with numeric
     * parts; any parse error or mismatch becomes the same exception.
     */
    static URI apkUri(String value) {
        try {
            URI u = new URI(value);
            if (!"https".equals(u.getScheme()) || !"www.music-updates.example".equals(u.getHost()) || u.getPort()!=-1
                || u.getRawUserInfo()!=null || u.getRawQuery()!=null || u.getRawFragment()!=null
                || !u.getRawPath().matches("/downloads/files/JesterMusic-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))
                throw new IllegalArgumentException();
            return u;
        } catch (Exception e) { throw new IllegalArgumentException("The update download address is not allowed."); }
    }
    static PublicKey publicKey(String pem) throws Exception {
        // Strips the PEM header, footer and all whitespace before decoding, so the key may be
        // given with or without armor and line breaks.
        byte[] der = Base64.getDecoder().decode(pem.replace("-----BEGIN PUBLIC KEY-----","")
            .replace("-----END PUBLIC KEY-----","").replaceAll("\\s",""));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength()<3072)
            throw new IllegalArgumentException("The update verification key is invalid.");
        return key;
    }
    static byte[] signedPayload(String payloadBase64, String signatureBase64, PublicKey key) throws Exception {
        // Limits apply to the encoded text before decoding: 16,384 characters for the payload and
        // 1,024 for the signature.
        if (payloadBase64.length()>MAX_FEED || signatureBase64.length()>1024)
            throw new IllegalArgumentException("The update feed is too large.");
        byte[] payload = Base64.getDecoder().decode(payloadBase64);
        byte[] signature = Base64.getDecoder().decode(signatureBase64);
        // The signature must be exactly 384 bytes, the length of a signature from a 3072-bit RSA
        // key.
        if (payload.length>MAX_FEED-6144 || signature.length!=384)
            throw new IllegalArgumentException("The update signature is invalid.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key); verifier.update(payload);
        if (!verifier.verify(signature)) throw new IllegalArgumentException("The update signature could not be verified.");
        // Only bytes that passed verification are returned, so callers parse these rather than
        // their own input.
        return payload;
    }
    static void release(String pkg, long code, String name, int min, String url, long bytes, String sha,
        String cert, String issuedAt, String expiresAt, long now, int device) {
        // The version code must fit an int, the minimum SDK must lie between 26 and the device's
        // level, and the size between 1 byte and MAX_APK.
        if (!PACKAGE.equals(pkg) || code<1L || code>Integer.MAX_VALUE || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
            || name.length()>40 || min<26 || min>device || bytes<1L || bytes>MAX_APK || !sha.matches("[a-f0-9]{64}")
            || !CERTIFICATE.equals(cert)) throw new IllegalArgumentException("This update is invalid or incompatible with this phone.");
        // Ties the download to the version name: name 2.4.1 passes only with path
        // /downloads/files/JesterMusic-2.4.1.apk.
        if (!apkUri(url).getPath().equals("/downloads/files/JesterMusic-" + name + ".apk"))
            throw new IllegalArgumentException("The update version does not match its download.");
        long issued = Instant.parse(issuedAt).toEpochMilli(), expires = Instant.parse(expiresAt).toEpochMilli();
        // issuedAt may be up to one day (86,400,000 ms) ahead of now; expiry must follow both now
        // and issuedAt, and the span may not exceed 366 days (31,622,400,000 ms).
        if (issued>now+86_400_000L || expires<=now || expires<=issued
            || expires-issued>366L*24*60*60*1000)
            throw new IllegalArgumentException("The update feed expired or the phone's clock needs correcting.");
    }
    static void newer(long candidate, long installed) {
        // Strictly greater: a candidate with the installed version code fails.
        if (candidate <= installed) throw new IllegalArgumentException("This update is not newer than the installed app.");
    }
    static String hex(byte[] value) {
        StringBuilder s = new StringBuilder(value.length * 2);
        // b&255 maps the signed byte to 0..255, so -1 prints as ff, and Locale.ROOT keeps the
        // digits ASCII.
        for (byte b:value) s.append(String.format(Locale.ROOT, "%02x",b&255));
        return s.toString();
    }
    static String hash(byte[] value) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(value)); }
    static void archive(String pkg, long candidate, int candidateMin, String candidateCert,
        long installed, String installedCert, long archived, int archivedMin, String archivedCert, int device) {
        newer(candidate, installed);
        // Besides a higher version code, the candidate's code and minimum SDK must equal the
        // archived values and suit this device, the candidate and installed certificates must
        // equal the fixed digest, and the archived certificate must match the candidate's.
        if (!PACKAGE.equals(pkg) || candidate != archived || candidateMin != archivedMin || candidateMin > device
            || !CERTIFICATE.equals(candidateCert) || !CERTIFICATE.equals(installedCert)
            || !candidateCert.equals(archivedCert))
            throw new IllegalArgumentException("The APK identity or signing certificate does not match Jester Music.");
    }
}
