/*
 * Owns one hardware-backed P-256 signing key under a fixed Android Keystore alias. It records the
 * key's encoded public key in private SharedPreferences so a missing or swapped key can be
 * detected. ensureKeyPair must succeed before sign. It either checks an existing key against that
 * record or creates the key after saving a creation flag. sign re-checks integrity, signs the
 * UTF-8 bytes with SHA256withECDSA, and turns the DER signature into a low-S 64-byte r || s value.
 * That value is returned as unpadded base64url.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;

public final class DeviceKeyStore {
    /**
     * The P-256 group order n. convertSignature uses it to reject out-of-range r and s and to fold
     * s into the lower half.
     */
    public static final java.math.BigInteger P256_ORDER = new java.math.BigInteger(
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
            16
    );

    public final SharedPreferences prefs;
    public final KeyStore keyStore;

    public DeviceKeyStore(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.prefs = context.getSharedPreferences("native-device-material-v1", Context.MODE_PRIVATE);
        this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is how the Android Keystore provider is opened; there is no file or
        // password for it.
        this.keyStore.load(null);
    }

    public final void ensureKeyPair() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        boolean exists = keyStore.containsAlias("jalvalia.identity.device.p256.v1");
        if (exists) {
            verifyKeyIntegrity();
            return;
        }
        // A missing alias together with a stored public key, or with a creation that already
        // started, throws instead of generating. This keeps a lost key from being silently
        // replaced. A creation interrupted after the flag was committed therefore also throws on
        // the next call.
        if (this.prefs.contains("public_key") || this.prefs.getBoolean("creation_started", false)) {
            throw new SecurityException("原设备密钥丢失，请核对恢复材料");
        }
        // commit() writes synchronously and returns false on failure. The flag is therefore
        // durable before any key exists.
        boolean intentSaved = this.prefs.edit().putBoolean("creation_started", true).commit();
        if (!intentSaved) {
            throw new SecurityException("设备密钥创建意图未保存");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // A random 32-byte challenge makes the keystore issue an attestation certificate chain for
        // the new key.
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                "jalvalia.identity.device.p256.v1",
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .build();
        generator.initialize(spec);
        generator.generateKeyPair();
        // The public key is recorded only after generation. verifyKeyIntegrity compares against
        // this exact string on every later call.
        boolean committed = this.prefs.edit().putString("public_key", encodePublicKey()).commit();
        if (!committed) {
            throw new SecurityException("设备公钥记录未保存");
        }
    }

    public final String encodePublicKey() throws KeyStoreException {
        Certificate certificate = keyStore.getCertificate("jalvalia.identity.device.p256.v1");
        java.security.interfaces.ECPublicKey publicKey = (java.security.interfaces.ECPublicKey) certificate.getPublicKey();
        // Uncompressed SEC1 point: the byte 0x04, then the 32-byte X, then the 32-byte Y, 65 bytes
        // in all. With the "es256:" prefix and unpadded base64url this gives 6 + 87 characters.
        byte[] encoded = new byte[65];
        encoded[0] = 4;
        System.arraycopy(toFixedBytes(publicKey.getW().getAffineX()), 0, encoded, 1, 32);
        System.arraycopy(toFixedBytes(publicKey.getW().getAffineY()), 0, encoded, 33, 32);
        return "es256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(encoded);
    }

    public final String sign(String message) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException {
        verifyKeyIntegrity();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // Android Keystore keys take no password, so null is passed. The key material stays inside
        // the keystore.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("jalvalia.identity.device.p256.v1", null);
        signature.initSign(privateKey);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        byte[] derSignature = signature.sign();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(convertSignature(derSignature));
    }

    public final void verifyKeyIntegrity() throws KeyStoreException {
        if (!keyStore.containsAlias("jalvalia.identity.device.p256.v1")
                || !encodePublicKey().equals(this.prefs.getString("public_key", ""))) {
            throw new SecurityException("设备材料不完整，请核对恢复");
        }
    }

    // Converts a DER-encoded ECDSA signature into the raw 64-byte r || s form with a low S value.
    public static byte[] convertSignature(byte[] value) {
        // Requires a SEQUENCE tag, a single length byte equal to the rest of the array, and an
        // INTEGER tag for r. Any other layout is rejected.
        if (value.length < 8 || value[0] != 0x30 || (value[1] & 0xff) != value.length - 2 || value[2] != 0x02) {
            throw new SecurityException("平台签名格式无效");
        }
        // Example: r with its high bit set is encoded as 33 bytes with a leading 0x00. That gives
        // rLength 33 and sHeader 37, where the INTEGER tag for s must appear.
        int rLength = value[3] & 0xff;
        int sHeader = 4 + rLength;
        if (rLength < 1 || sHeader + 2 > value.length || value[sHeader] != 0x02) {
            throw new SecurityException("平台签名格式无效");
        }
        int sLength = value[sHeader + 1] & 0xff;
        // The s integer has to end exactly at the end of the array, so trailing bytes are
        // rejected.
        if (sLength < 1 || sHeader + 2 + sLength != value.length) {
            throw new SecurityException("平台签名格式无效");
        }
        // BigInteger reads the bytes as two's complement. A leading 0x00 keeps the value positive,
        // and a negative value fails the signum check below.
        java.math.BigInteger r = new java.math.BigInteger(Arrays.copyOfRange(value, 4, sHeader));
        java.math.BigInteger s = new java.math.BigInteger(Arrays.copyOfRange(value, sHeader + 2, value.length));
        if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(P256_ORDER) >= 0 || s.compareTo(P256_ORDER) >= 0) {
            throw new SecurityException("平台签名数值无效");
        }
        // Low-S form: when s > n/2 it is replaced by n − s. That is the other valid signature for
        // the same message and key, so each signature has a single accepted form.
        if (s.compareTo(P256_ORDER.shiftRight(1)) > 0) {
            s = P256_ORDER.subtract(s);
        }
        byte[] signature = new byte[64];
        System.arraycopy(toFixedBytes(r), 0, signature, 0, 32);
        System.arraycopy(toFixedBytes(s), 0, signature, 32, 32);
        return signature;
    }

    /**
     * Keeps the last 32 bytes of the big-endian encoding and left-pads shorter ones with zeros. A
     * 33-byte array starting with a 0x00 sign byte loses that byte. A 31-byte value gets one
     * leading zero.
     */
    public static byte[] toFixedBytes(java.math.BigInteger value) {
        byte[] encoded = value.toByteArray();
        byte[] output = new byte[32];
        int count = Math.min(32, encoded.length);
        System.arraycopy(encoded, encoded.length - count, output, 32 - count, count);
        return output;
    }
}
