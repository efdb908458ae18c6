/*
 * Creates and reads EC signing keys held in the Android keystore under a caller-chosen alias.
 * createKey() refuses an alias that already exists and generates a P-256 key pair for signing and
 * verifying with SHA-256. loadPublicKey() returns null for an unknown alias; otherwise it returns
 * the public key taken from the entry's certificate.
 */
package app.bridge;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

public final class KeystoreHelper {

    public static void createKey(String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before any lookup, and the Android keystore takes a null
        // parameter here.
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            throw new SecurityException("员工密钥已存在");
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(
                new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
        generator.generateKeyPair();
    }

    public static ECPublicKey loadPublicKey(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            return null;
        }
        // A present alias that is not a key entry, has no certificate or holds a non-EC key throws
        // instead of returning null, so callers can tell a missing key from a broken one.
        if (!keyStore.isKeyEntry(alias) || keyStore.getCertificate(alias) == null || !(keyStore.getCertificate(alias).getPublicKey() instanceof ECPublicKey)) {
            throw new SecurityException("员工密钥损坏");
        }
        return (ECPublicKey) keyStore.getCertificate(alias).getPublicKey();
    }
}
