// Stand-in for the device's Android keystore, which has no JCA provider under Robolectric: a
// provider under the name the app asks for ("AndroidKeyStore") holding EC key pairs by alias in
// memory, made by the JVM's first EC provider. Only what the tests reach is here.
package stubs.keystore;

import android.security.keystore.*;
import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.*;
import java.util.*;
import java.util.concurrent.*;

public final class AndroidKeyStoreStandIn extends Provider {
  public static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  /** Registers the provider once and empties the store. */
  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    KEYS.clear();
  }

  AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "test stand-in");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  /** What the keystore shows for an alias: only its public key matters here. */
  static final class KeyCertificate extends Certificate {
    final PublicKey key;
    KeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    /**
     * Both verify methods accept any key and never throw, whereas a real X.509 certificate's
     * verify checks the signature and throws on a mismatch.
     */
    @Override public void verify(PublicKey k) {}
    @Override public void verify(PublicKey k, String p) {}
    @Override public String toString() { return "stand-in certificate"; }
    @Override public PublicKey getPublicKey() { return key; }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    String alias;
    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
    @Override public KeyPair generateKeyPair() {
      try {
        // These are ordinary in-memory software keys, so the private key is readable in full,
        // unlike Android keystore keys, whose private material is not exported.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", Security.getProviders()[0]);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(alias, pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String a, char[] p) { return KEYS.containsKey(a) ? KEYS.get(a).getPrivate() : null; }
    @Override public Certificate[] engineGetCertificateChain(String a) { return KEYS.containsKey(a) ? new Certificate[] {engineGetCertificate(a)} : null; }
    @Override public Certificate engineGetCertificate(String a) { return KEYS.containsKey(a) ? new KeyCertificate(KEYS.get(a).getPublic()) : null; }
    /**
     * Always null here, whereas the Android keystore reports when the entry was made.
     */
    @Override public Date engineGetCreationDate(String a) { return null; }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
    @Override public boolean engineIsCertificateEntry(String a) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    @Override public void engineStore(OutputStream s, char[] p) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream s, char[] p) {}
  }
}
