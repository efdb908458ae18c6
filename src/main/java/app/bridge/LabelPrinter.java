/*
 * Drives label printing against a remote job service and manages a per-account P-256 signing key,
 * and each instance is built for one of these two roles. For printing, a job is fetched, claimed
 * and rasterised, a local intent row is written, the server is told sending begins, the payload is
 * sent, and the outcome is stored locally and then pushed back by syncPendingRecords. For keys, a
 * JSON record beside the keystore entry holds the alias and encoded public key, and every later
 * use re-checks the live key against it. Key-record access is serialised on LocalGateway.LOCK,
 * database access on the helper, and print flows on the instance.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import app.scope.AuthorizedScope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three untyped fields mean different things depending on the constructor, so each method
 * casts them to the types it needs.
 */
public final class LabelPrinter {
  // 打印用法：数据库、服务接口、输出；密钥用法：密钥别名、密钥库、本机记录
  public final Object database;
  /**
   * In printing mode this is the PrintRequest that every remote call goes through; in key mode it
   * holds the KeystoreHelper.
   */
  public final Object api;
  /**
   * In printing mode this is the RequestDispatcher that rasterises and sends jobs; in key mode it
   * is the LocalGateway that reads and writes key.json.
   */
  public final Object worker;
  /**
   * Printing-mode constructor; only fetchJob, printJob, saveEditorJob and syncPendingRecords work
   * on an instance built this way, because the key methods cast these fields to String and
   * LocalGateway.
   */
  public LabelPrinter(LocalPosDatabase database, PrintRequest api, RequestDispatcher worker) { this.database = database; this.api = api; this.worker = worker; }
  /**
   * Key-mode constructor: the account hash is validated first, then appended to a fixed prefix to
   * form the keystore alias stored in database. The print methods would fail their casts on an
   * instance built this way.
   */
  public LabelPrinter(Context context, String accountHash, KeystoreHelper keystore) { PrinterBinding.validateAccount(accountHash); database = "jalvalia.employee.account.p256.v1.".concat(accountHash); api = keystore; worker = new LocalGateway(context, accountHash); }
  /**
   * Rejects keys whose field size is not 256 or whose curve order differs from the fixed constant,
   * then builds a 65-byte uncompressed point (0x04, X, Y). BigInteger.toByteArray can return 33
   * bytes with a sign byte or fewer than 32, so only the last 32 bytes are copied, right-aligned:
   * a 33-byte X fills point[1..33) from its bytes 1..32, and a 31-byte X leaves point[1] zero. The
   * 65 bytes become 87 unpadded base64url characters after "es256:", and the result is checked
   * again before it is returned.
   */
  public static String encodePublicKey(ECPublicKey publicKey) { if (publicKey == null || publicKey.getParams().getCurve().getField().getFieldSize() != 256 || !publicKey.getParams().getOrder().equals(new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16))) throw new SecurityException("员工 P256 密钥无效"); byte[] point = new byte[65]; point[0] = 4; byte[] x = publicKey.getW().getAffineX().toByteArray(); System.arraycopy(x, Math.max(0, x.length - 32), point, 33 - Math.min(32, x.length), Math.min(32, x.length)); byte[] y = publicKey.getW().getAffineY().toByteArray(); System.arraycopy(y, Math.max(0, y.length - 32), point, 65 - Math.min(32, y.length), Math.min(32, y.length)); String encoded = "es256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(point); validateEncodedKey(encoded); return encoded; }
  // 校验未压缩点格式，并确认坐标落在 P-256 曲线上
  public static void validateEncodedKey(String key) { try { if (key == null || !key.matches("es256:[A-Za-z0-9_-]{87}")) throw new IllegalArgumentException(); byte[] point = Base64.getUrlDecoder().decode(key.substring(6)); if (point.length != 65 || point[0] != 4 || !key.substring(6).equals(Base64.getUrlEncoder().withoutPadding().encodeToString(point))) throw new IllegalArgumentException(); BigInteger p = new BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16); BigInteger b = new BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16); BigInteger x = new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), y = new BigInteger(1, Arrays.copyOfRange(point, 33, 65)); if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.multiply(y).mod(p).equals(x.pow(3).subtract(x.multiply(BigInteger.valueOf(3))).add(b).mod(p))) throw new IllegalArgumentException(); } catch (Exception e) { throw new SecurityException("员工公钥无效", e); } }
  /**
   * Runs under LOCK so creation cannot interleave with verifyStoredKey or signData. If there is no
   * record but a key exists, it refuses rather than overwrite. Otherwise a "creating" marker is
   * written before the key is made, then it is replaced by the final schema-1 record. Any existing
   * record, including a leftover marker, goes to verifyStoredKey instead of creating another key.
   */
  public void ensureKeyCreated() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, JSONException { synchronized (LocalGateway.LOCK) { JSONObject record = ((LocalGateway) worker).readRecord("key.json"); ECPublicKey key = KeystoreHelper.loadPublicKey((String) database); if (record == null) { if (key != null) throw new SecurityException("员工密钥记录缺失，原密钥已保留"); ((LocalGateway) worker).writeRecord("key.json", new JSONObject().put("state", "creating").put("alias", database)); KeystoreHelper.createKey((String) database); ((LocalGateway) worker).writeRecord("key.json", new JSONObject().put("schema", 1).put("alias", database).put("public_key", encodePublicKey(KeystoreHelper.loadPublicKey((String) database)))); return; } verifyStoredKey(); } }
  /**
   * Pushes locally stored outcomes to the server: print results first, then paper confirmations. A
   * row is marked synced only after its dispatch returns, so if a dispatch throws, that row and
   * the later ones stay at synced=0 and are retried on the next call.
   */
  public void syncPendingRecords(AuthorizedScope scope) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
    SQLiteOpenHelper helper = (LocalPosDatabase) database;
    ArrayList<LabelResultRow> results;
    // The lock covers only the read, so the network calls below run without holding the database.
    synchronized (helper) {
      results = new ArrayList<>();
      try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT job,claim,outcome,detail FROM label_intents WHERE scope=? AND state='RESULT' AND synced=0", new String[]{scope.scopeId})) {
        while (cursor.moveToNext()) results.add(new LabelResultRow(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
      }
    }
    for (LabelResultRow r : results) {
      ((PrintRequest) api).dispatch("delivery", new JSONObject().put("job_id", r.jobId).put("claim_id", r.claimId).put("outcome", r.outcome).put("detail", r.detail));
      synchronized (helper) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        // Marks every RESULT row with this claim in the scope, not just one row, so a claim is
        // reported at most once per successful dispatch.
        helper.getWritableDatabase().update("label_intents", values, "scope=? AND claim=? AND state='RESULT'", new String[]{scope.scopeId, r.claimId});
      }
    }
    ArrayList<JSONObject> confirmations;
    synchronized (helper) {
      confirmations = new ArrayList<>();
      // rowid order sends confirmations in the order they were inserted.
      try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT id,job,item,copies FROM label_paper_receipts WHERE scope=? AND synced=0 ORDER BY rowid", new String[]{scope.scopeId})) {
        while (cursor.moveToNext()) confirmations.add(new JSONObject().put("confirmation_id", cursor.getString(0)).put("job_id", cursor.getString(1)).put("item_id", cursor.getString(2)).put("confirmed_copies", cursor.getInt(3)));
      }
    }
    for (JSONObject c : confirmations) {
      ((PrintRequest) api).dispatch("confirm", c);
      String confirmationId = c.getString("confirmation_id");
      synchronized (helper) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        helper.getWritableDatabase().update("label_paper_receipts", values, "scope=? AND id=?", new String[]{scope.scopeId, confirmationId});
      }
    }
  }
  /**
   * The record must have exactly schema, alias and public_key, at version 1, and its alias must
   * match this instance's. The live keystore key is re-encoded and must equal the stored string,
   * so a replaced or missing key (encodePublicKey throws on null) is refused. Returns the encoded
   * key.
   */
  public String verifyStoredKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException { synchronized (LocalGateway.LOCK) { JSONObject record = ((LocalGateway) worker).readRecord("key.json"); if (record == null || !BackupSupport.hasExactKeys(record, "schema", "alias", "public_key") || BackupSupport.requireVersion("schema", record) != 1 || !database.equals(record.opt("alias"))) throw new SecurityException("员工密钥材料缺失或损坏，请保留原资料"); String current = encodePublicKey(KeystoreHelper.loadPublicKey((String) database)); if (!current.equals(record.opt("public_key"))) throw new SecurityException("员工原密钥已变化"); return current; } }

  /**
   * Page checks bracket the remote scope fetch, so a page change during the request is caught on
   * either side. The scope is re-parsed for the same resource, and a changed scopeId stops output.
   */
  public void verifyScope(AuthorizedScope before, PageIdentityCheck pageCheck) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException { pageCheck.execute(); AuthorizedScope after = AuthorizedScope.parse(before.resourceId, ((PrintRequest) api).dispatch("scope", new JSONObject())); if (!after.scopeId.equals(before.scopeId)) throw new SecurityException("人员或门店已经变化，停止输出"); pageCheck.execute(); }

  // 复用上面的严格密钥验证；下面仅对当前私钥做离线签名，不保存私钥副本。
  public String signData(String data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException { synchronized (LocalGateway.LOCK) { verifyStoredKey(); Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding(); Signature verifier = Signature.getInstance("SHA256withECDSA"); KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null); verifier.initSign((PrivateKey) keyStore.getKey((String) database, null)); verifier.update(data.getBytes(StandardCharsets.UTF_8)); return encoder.encodeToString(DeviceKeyStore.convertSignature(verifier.sign())); } }
  /**
   * Syncs pending results before reading, so the fetched job reflects outcomes recorded earlier on
   * this device.
   */
  public synchronized JSONObject fetchJob(String jobId, AuthorizedScope expectedScope, PageIdentityCheck pageCheck) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
    verifyScope(expectedScope, pageCheck);
    syncPendingRecords(expectedScope);
    return ((PrintRequest) api).dispatch("get", new JSONObject().put("job_id", jobId));
  }
  public synchronized JSONObject printJob(String jobId, AuthorizedScope expectedScope, PageIdentityCheck pageCheck) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
    // Only 1 to 160 characters from [A-Za-z0-9_-] are accepted before any remote call uses the id.
    if (!jobId.matches("[A-Za-z0-9_-]{1,160}")) throw new SecurityException("打印任务编号无效");
    verifyScope(expectedScope, pageCheck);
    syncPendingRecords(expectedScope);
    JSONObject prepared;
    // Each pass prints one label and loops while any item is still RENDERED. The loop relies on
    // the server no longer reporting that item as RENDERED once its result has been synced.
    while (true) {
      prepared = ((PrintRequest) api).dispatch("get", new JSONObject().put("job_id", jobId));
      JSONArray items = prepared.getJSONArray("items");
      boolean rendered = false;
      // Uses |= over all items, so a single RENDERED item anywhere in the job is enough to
      // continue printing.
      for (int i = 0; i < items.length(); i++) rendered |= "RENDERED".equals(items.getJSONObject(i).getString("status"));
      if (!rendered) return prepared;
      pageCheck.execute();
      JSONObject claim = ((PrintRequest) api).dispatch("claim", new JSONObject().put("job_id", jobId));
      JSONObject raster = ((PrintRequest) api).dispatch("raster", new JSONObject().put("job_id", jobId).put("claim_id", claim.getString("claim_id")));
      LabelJob job = new LabelJob(jobId, expectedScope, prepared, claim, raster, null);
      LinkInfo rasterResult = ((RequestDispatcher) worker).execute(job);
      pageCheck.execute();
      // The intent is stored before "begin" so a local trace exists before the server is told
      // sending has started. A false return means this claim already has a record, and the label
      // is not re-sent automatically.
      if (!((LocalPosDatabase) database).recordLabelIntent(expectedScope.scopeId, jobId, job.itemId, job.claimId, job.contentSha256, new JSONObject().put("resource", expectedScope.resourceId).put("device", expectedScope.deviceId).put("copies", job.copies))) throw new SecurityException("这张价签已有发送记录，请核对纸张后补打");
      try {
        verifyScope(expectedScope, pageCheck);
        JSONObject begin = ((PrintRequest) api).dispatch("begin", new JSONObject().put("job_id", jobId).put("claim_id", job.claimId).put("content_sha256", job.contentSha256));
        // This throw falls into the catch below, so a refused begin is also stored as "uncertain"
        // and synced.
        if (!begin.optBoolean("send_permitted")) throw new SecurityException("任务已经开始，禁止自动重打");
      } catch (Exception beginFailure) {
        ((LocalPosDatabase) database).recordLabelResult(expectedScope.scopeId, job.claimId, "uncertain", new JSONObject().put("reason", "begin_response_uncertain"));
        // A sync failure is swallowed here so the caller sees the original begin failure.
        try { syncPendingRecords(expectedScope); } catch (Exception ignored) {}
        throw beginFailure;
      }
      String result;
      JSONObject detail;
      try {
        pageCheck.execute();
        detail = ((RequestDispatcher) worker).buildPayload(job, rasterResult, pageCheck);
        result = "accepted";
      } catch (Exception failed) {
        // Only a SettingsException with retryable false counts as failed before sending; any other
        // exception, including a retryable one, is stored as "uncertain" because the label may
        // have been output.
        result = failed instanceof SettingsException && !((SettingsException) failed).retryable ? "failed_before_send" : "uncertain";
        detail = new JSONObject().put("error", failed.getMessage() == null ? "输出需核对" : failed.getMessage());
      }
      ((LocalPosDatabase) database).recordLabelResult(expectedScope.scopeId, job.claimId, result, detail);
      try { syncPendingRecords(expectedScope); } catch (Exception delivery) {
        // Deep-copies prepared through its JSON text so the flagged copy does not change the
        // fetched job. Only the item matching this claim is marked DELIVERY_UNCERTAIN.
        JSONObject pending = new JSONObject(prepared.toString());
        JSONArray pendingItems = pending.getJSONArray("items");
        for (int i = 0; i < pendingItems.length(); i++) if (job.itemId.equals(pendingItems.getJSONObject(i).optString("item_id"))) pendingItems.getJSONObject(i).put("status", "DELIVERY_UNCERTAIN");
        return pending.put("result_sync_pending", true).put("status", "DELIVERY_UNCERTAIN");
      }
      // Any non-accepted result ends the loop with a fresh job state; "accepted" continues to the
      // next RENDERED item.
      if (!"accepted".equals(result)) return ((PrintRequest) api).dispatch("get", new JSONObject().put("job_id", jobId));
    }
  }

  /**
   * Single-label variant of printJob. One prepare_editor call returns the job, claim and raster
   * together, and the method prints at most once without looping, logging elapsed times along the
   * way.
   */
  public synchronized JSONObject saveEditorJob(String jobId, AuthorizedScope expectedScope, PageIdentityCheck pageCheck) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
    if (!jobId.matches("[A-Za-z0-9_-]{1,160}")) throw new SecurityException("打印任务编号无效");
    // elapsedRealtime is monotonic, so the logged durations are unaffected by wall-clock changes.
    long controlStarted = SystemClock.elapsedRealtime();
    pageCheck.execute();
    syncPendingRecords(expectedScope);
    JSONObject rendered = ((PrintRequest) api).dispatch("prepare_editor", new JSONObject().put("job_id", jobId));
    pageCheck.execute();
    JSONObject job = rendered.getJSONObject("job");
    // Both the job id and its authority must match what the caller expects before anything is
    // rasterised.
    if (!jobId.equals(job.getString("id")) || !expectedScope.resourceId.equals(job.getString("authority_id"))) throw new SecurityException("保存打印任务范围已变化");
    // A job that is not RENDERED is returned as-is, with nothing printed.
    if (!"RENDERED".equals(job.getString("status"))) return job;
    if (job.optBoolean("sheet_mode") || job.getJSONArray("items").length() != 1) throw new SecurityException("保存打印只允许单张标签");
    LabelJob labelJob = new LabelJob(jobId, expectedScope, job, rendered.getJSONObject("claim"), rendered.getJSONObject("raster"), null);
    // The LabelJob copy count and the item's own copies must both be 1, so the intent below can
    // fix copies at 1.
    if (labelJob.copies != 1 || job.getJSONArray("items").getJSONObject(0).getInt("copies") != 1) throw new SecurityException("保存打印只允许一张");
    LinkInfo rasterResult = ((RequestDispatcher) worker).execute(labelJob);
    pageCheck.execute();
    if (!((LocalPosDatabase) database).recordLabelIntent(expectedScope.scopeId, jobId, labelJob.itemId, labelJob.claimId, labelJob.contentSha256, new JSONObject().put("resource", expectedScope.resourceId).put("device", expectedScope.deviceId).put("copies", 1))) throw new SecurityException("这张价签已有发送记录，请核对后补打");
    // Here only the page check runs before begin, not the remote scope check used in printJob;
    // failures are handled the same way, by storing "uncertain" and rethrowing.
    try { pageCheck.execute(); if (!((PrintRequest) api).dispatch("begin", new JSONObject().put("job_id", jobId).put("claim_id", labelJob.claimId).put("content_sha256", labelJob.contentSha256)).optBoolean("send_permitted")) throw new SecurityException("任务已经开始，禁止自动重打"); }
    catch (Exception beginFailure) { ((LocalPosDatabase) database).recordLabelResult(expectedScope.scopeId, labelJob.claimId, "uncertain", new JSONObject().put("reason", "begin_response_uncertain")); try { syncPendingRecords(expectedScope); } catch (Exception ignored) {} throw beginFailure; }
    Log.i("AcmeLabelTiming", "editor_ready_to_write_ms=" + (SystemClock.elapsedRealtime() - controlStarted));
    String result; JSONObject detail;
    try { pageCheck.execute(); detail = ((RequestDispatcher) worker).buildPayload(labelJob, rasterResult, pageCheck); result = "accepted"; }
    catch (Exception failed) { result = failed instanceof SettingsException && !((SettingsException) failed).retryable ? "failed_before_send" : "uncertain"; detail = new JSONObject().put("error", failed.getMessage() == null ? "输出需核对" : failed.getMessage()); }
    Log.i("AcmeLabelTiming", "editor_write_finished_ms=" + (SystemClock.elapsedRealtime() - controlStarted));
    ((LocalPosDatabase) database).recordLabelResult(expectedScope.scopeId, labelJob.claimId, result, detail);
    // If results cannot be synced, a copy of the prepared job is returned flagged as pending
    // instead of a fresh fetch.
    try { syncPendingRecords(expectedScope); } catch (Exception delivery) { return new JSONObject(job.toString()).put("result_sync_pending", true).put("status", "DELIVERY_UNCERTAIN"); }
    return ((PrintRequest) api).dispatch("get", new JSONObject().put("job_id", jobId));
  }
}
