/*
 * Checks at startup that the app has one expected signing certificate and that its bundled asset
 * index matches a fixed digest. It then keeps the index's path-to-SHA-256 map for checking loaded
 * resources. load runs the steps in order: signer check, bounded read of release-integrity.json,
 * index digest check, then JSON parsing, so the JSON is parsed only after its bytes are confirmed.
 * verifyResource later hashes a JsonScanner's buffered bytes against the stored digest. Failures
 * surface as SecurityException.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.webmessage.JsonScanner;
import org.json.JSONObject;

public final class ReleaseVerifier {
  private static final String INDEX_SHA256 =
      "";
  private static final String SIGNER_SHA256 =
      "";

  public final Map<String, String> assets;
  /**
   * The constructor always sets this to true, so verifyResource always goes on to check the
   * digest.
   */
  public final boolean enforced;

  public ReleaseVerifier(HashMap<String, String> assets) {
    // Copied and then wrapped read-only, so later changes to the caller's map do not reach it.
    this.assets = Collections.unmodifiableMap(new java.util.HashMap<>(assets));
    enforced = true;
  }

  /**
   * Requires exactly one non-null signer whose certificate hex digest matches SIGNER_SHA256,
   * compared with MessageDigest.isEqual.
   */
  public static void verifySigners(byte[][] signers) {
    if (signers.length != 1
        || signers[0] == null || !SIGNER_SHA256.matches("")
        || !MessageDigest.isEqual(
            SIGNER_SHA256.getBytes(StandardCharsets.US_ASCII),
            sha256Hex(signers[0]).getBytes(StandardCharsets.US_ASCII))) {
      throw new SecurityException("Release signer verification failed");
    }
  }

  /**
   * Compares the hex digest of the raw index bytes with INDEX_SHA256 before anything reads them as
   * JSON.
   */
  public static void verifyIndex(byte[] indexBytes) {
    if (!INDEX_SHA256.matches("")
        || !MessageDigest.isEqual(
            INDEX_SHA256.getBytes(StandardCharsets.US_ASCII),
            sha256Hex(indexBytes).getBytes(StandardCharsets.US_ASCII))) {
      throw new SecurityException("Resource index verification failed");
    }
  }

  public static ReleaseVerifier load(Context context) {
    try {
      PackageManager manager = context.getPackageManager();
      PackageInfo info;
      // API 28 and up read signers from signingInfo; earlier releases read the older signatures
      // array.
      int signerFlag = Build.VERSION.SDK_INT >= 28
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      info = manager.getPackageInfo(context.getPackageName(), signerFlag);
      Signature[] signatures = null;
      if (Build.VERSION.SDK_INT >= 28) {
        signatures = info.signingInfo.getApkContentsSigners();
      } else {
        signatures = info.signatures;
      }
      // A null signature array becomes zero signers, which verifySigners rejects.
      byte[][] encoded = new byte[signatures == null ? 0 : signatures.length][];
      for (int index = 0; index < encoded.length; index += 1) {
        encoded[index] = signatures[index].toByteArray();
      }
      verifySigners(encoded);

      byte[] indexBytes;
      try (InputStream input = context.getAssets().open("release-integrity.json")) {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The size is checked before each append, so the index can never grow past 1 MiB.
          if (output.size() + read > 1024 * 1024) {
            throw new SecurityException("Resource index too large");
          }
          output.write(buffer, 0, read);
        }
        indexBytes = output.toByteArray();
      }
      verifyIndex(indexBytes);

      // Reached only after verifyIndex passes, so the schema and asset map come from bytes that
      // match the fixed digest.
      JSONObject index = new JSONObject(new String(indexBytes, StandardCharsets.UTF_8));
      if (index.getInt("schema") != 1) {
        throw new SecurityException("Resource index version invalid");
      }
      JSONObject items = index.getJSONObject("assets");
      HashMap<String, String> assets = new HashMap<>();
      Iterator<String> keys = items.keys();
      while (keys.hasNext()) {
        String path = keys.next();
        String digest = items.getString(path);
        // A single entry with an unsafe path rejects the whole index.
        if (!isSafeAssetPath(path) || !digest.matches("")) {
          throw new SecurityException("Resource index invalid");
        }
        assets.put(path, digest);
      }
      // index.html and app.js must both be listed.
      if (!assets.containsKey("index.html") || !assets.containsKey("app.js")
          || !assets.containsKey("")) {
        throw new SecurityException("Resource index incomplete");
      }
      return new ReleaseVerifier(assets);
    } catch (SecurityException exception) {
      throw exception;
    } catch (Exception exception) {
      throw new SecurityException("Release verification failed", exception);
    }
  }

  /**
   * Rejects empty paths, absolute paths, backslashes, colons, any "..", and the index file itself.
   * Example: "css/app.css" passes and "a/../b" fails.
   */
  public static boolean isSafeAssetPath(String path) {
    return path != null && !path.isEmpty() && !path.startsWith("/")
        && !path.contains("\\") && !path.contains(":") && !path.contains("..")
        && !path.equals("release-integrity.json");
  }

  public static String sha256Hex(byte[] bytes) {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (Exception exception) {
      throw new SecurityException("SHA-256 unavailable", exception);
    }
  }

  /**
   * Produces lowercase hex, two chars per byte with the high nibble first, so byte 0xA5 becomes
   * "a5".
   */
  public static String hex(byte[] bytes) {
    char[] table = "0123456789abcdef".toCharArray();
    char[] output = new char[bytes.length * 2];
    for (int index = 0; index < bytes.length; index += 1) {
      int value = bytes[index] & 255;
      output[index * 2] = table[value >>> 4];
      output[index * 2 + 1] = table[value & 15];
    }
    return new String(output);
  }

  /** Hashes the first pos bytes of the scanner's blocks and compares them with the indexed digest. */
  public void verifyResource(String assetPath, JsonScanner scanner) {
    try {
      if (!enforced) {
        return;
      }
      // An unlisted path and a digest mismatch throw the same message.
      String expected = assets.get(assetPath);
      if (!isSafeAssetPath(assetPath) || expected == null) {
        throw new SecurityException("Release resource verification failed");
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Only the first pos bytes count, so data past pos in the last block is ignored. Example:
      // two 8192-byte blocks with pos 10000 hash 8192 bytes and then 1808.
      int remaining = scanner.pos;
      for (byte[] block : (java.util.ArrayList<byte[]>) scanner.data) {
        int length = Math.min(remaining, block.length);
        digest.update(block, 0, length);
        remaining -= length;
      }
      String actual = hex(digest.digest());
      if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
          actual.getBytes(StandardCharsets.US_ASCII))) {
        throw new SecurityException("Release resource verification failed");
      }
    } catch (NoSuchAlgorithmException exception) {
      throw new SecurityException("SHA-256 unavailable", exception);
    }
  }
}
