/*
 * Measures and selectively cleans the app's private storage. scan walks the canonical data
 * directory and puts every regular file into one of eight fixed categories. It breaks browser and
 * cache data down by storage type and returns a JSON report tagged with a fresh scan id. While
 * scanning, files judged deletable are remembered in pendingDeletions together with a file-key
 * snapshot; these are installed or older update packages, and timestamped product backups whose
 * table comparison against the live backup database returns entries. deleteSelected accepts only
 * ids from the latest scan, re-checks each file, deletes it and consumes the scan id.
 * cleanupUpdates and markPendingUpdate prune the updates folder on their own, and every deletion
 * is gated by isSafePath.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StorageCleaner {
  /**
   * Matches update package names exactly; group 1 captures the three-part numeric version that
   * isInstalledOrOlderApk compares against currentVersion.
   */
  public static final Pattern apkPattern = Pattern.compile(
    "Jalvalia-Android-v([0-9]+\\.[0-9]+\\.[0-9]+)\\.apk");

  /**
   * Matches partial download files; cleanupUpdates removes them once they are older than a day.
   */
  public static final Pattern partPattern =
    Pattern.compile("Jalvalia-update-[A-Za-z0-9_-]+\\.part");

  /**
   * Canonical form of the data directory, falling back to the absolute form; every path check and
   * relative path is computed against this root.
   */
  public final File dataDir;
  /**
   * Absolute, possibly non-canonical, form kept so that markPendingUpdate can translate caller
   * paths onto the canonical root.
   */
  public final File dataDirAbsolute;

  public final File apkFile;

  public final String currentVersion;
  /**
   * Name of the update package that must survive cleanup; it stays empty unless the stored
   * preference or markPendingUpdate supplies one.
   */
  public String pendingUpdateFile = "";

  public final File updatesDir;

  /**
   * Keyed by the SHA-256 path id shown to the user; insertion order follows the directory walk,
   * and scan rebuilds the map every time.
   */
  public final LinkedHashMap<String, BackupRecord> pendingDeletions =
    new LinkedHashMap<>();
  public String scanId;
  public long scanTimeMillis;
  public JSONObject lastCleanup = new JSONObject();
  /**
   * Set false whenever a directory cannot be listed or a path fails isSafePath, so the report can
   * say its totals are partial.
   */
  public boolean complete = true;

  public StorageCleaner(Context context) {
    dataDirAbsolute = context.getDataDir().getAbsoluteFile();
    File canonicalDataDir;
    try {
      // Canonicalisation can throw on I/O errors; the absolute path is then used so that
      // construction still succeeds.
      canonicalDataDir = context.getDataDir().getCanonicalFile();
    } catch (Exception error) {
      canonicalDataDir = context.getDataDir().getAbsoluteFile();
    }
    dataDir = canonicalDataDir;
    apkFile = new File(context.getApplicationInfo().sourceDir);

    currentVersion = "1.32.48";
    updatesDir = new File(dataDir, "files/updates");

    SharedPreferences pendingUpdate = context.getSharedPreferences(
      "jalvalia-pending-update",
      Context.MODE_PRIVATE
    );
    // The stored filename is honoured only when the saved version code is above this threshold;
    // otherwise no pending package is protected.
    if (pendingUpdate.getInt("version_code", 0) > 1032048) {
      pendingUpdateFile = pendingUpdate.getString("filename", "");
    }

  }

  public final synchronized JSONObject scan()
      throws IOException, NoSuchAlgorithmException, JSONException {
    // Clearing the map first means ids from an earlier scan can no longer be deleted, even before
    // the new scan id is issued.
    pendingDeletions.clear();
    complete = true;
    LinkedHashMap<String, JSONObject> categories =
      new LinkedHashMap<>();
    // The order of these pairs fixes the order of categories in the result, because the
    // LinkedHashMap keeps insertion order.
    String[][] defs = {
      {"images", "图片文件"},
      {"offline_backups", "商品离线副本"}, {"database_backups", "历史业务备份"},
      {"pending", "待同步与交易资料"},
      {"installers", "更新安装包"}, {"cache", "浏览器资料与缓存"},
      {"program", "应用安装文件"}, {"other", "其他本机资料"}
    };
    for (String[] def : defs) {
      categories.put(def[0], new JSONObject()
        .put("key", def[0]).put("label", def[1])
        .put("bytes", 0).put("file_count", 0).put("items", new JSONArray()));
    }

    // The walk fills bytes, counts and items in place on these category objects and may set
    // complete to false.
    classifyFiles(dataDir, categories);
    JSONArray cacheItems =
      categories.get("cache").getJSONArray("items");
    for (int index = 0; index < cacheItems.length(); index++) {
      BackupSupport.sortBreakdown(cacheItems.getJSONObject(index));
    }
    // The installed package normally lives outside the data directory, so the program category is
    // filled only here, from its size.
    if (apkFile != null && apkFile.isFile()) {
      categories.get("program")
        .put("bytes", apkFile.length()).put("file_count", 1);
    }

    JSONArray result = new JSONArray();
    long total = 0;
    for (JSONObject category : categories.values()) {
      total += category.getLong("bytes");
      result.put(category);
    }
    // A new random id per scan lets deleteSelected reject selections made against any earlier
    // report.
    scanId = UUID.randomUUID().toString();
    scanTimeMillis = System.currentTimeMillis();
    return new JSONObject()
      .put("scan_id", scanId).put("device", "本机 Android")
      .put("categories", result)
      .put("total_bytes", total)
      .put("complete", complete)
      .put("last_cleanup", lastCleanup)
      .put("scope", "这台手机的智衡私有资料及安装文件；系统未开放的目录不在统计内");
  }

  /**
   * Recursively visits a directory tree and adds each regular file to exactly one category; when
   * the file is deletable it also registers the file for deletion.
   */
  public final void classifyFiles(
    File directory, LinkedHashMap<String, JSONObject> categories
  ) throws IOException, NoSuchAlgorithmException, JSONException {
    if (!isSafePath(directory)) {
      complete = false;
      return;
    }
    File[] children = directory.listFiles();
    // listFiles returns null both for a missing directory and for an unreadable one; only the
    // second case marks the scan incomplete.
    if (children == null) {
      if (directory.exists()) {
        complete = false;
      }
      return;
    }
    for (File file : children) {
      if (!isSafePath(file)) {
        complete = false;
      } else if (file.isDirectory()) {
        classifyFiles(file, categories);
      } else if (file.isFile()) {
        String relative = dataDir.toPath().relativize(file.toPath())
          .toString().replace('\\', '/');
        String name = file.getName();
        String key;
        String reason;
        // The order of these checks decides ties. A live database under files/updates/ counts as
        // an installer, and files/backups/product-backup-20240101-120000.sqlite skips the offline
        // branch because a dash follows the prefix instead of a dot.
        if (relative.startsWith("files/updates/")) {
          key = "installers";
          reason = "待安装的更新或未识别文件，保留";
        } else if (name.startsWith("product-backup.sqlite")) {
          key = "offline_backups";
          reason = "正在使用的商品离线副本，不能删除";
        } else if (name.startsWith("product-save-queue.sqlite")
            || name.startsWith("offline-product-drafts.sqlite")
            || name.startsWith("jalvalia_local_pos.db")) {
          key = "pending";
          reason = "待同步或交易资料，不能在这里删除";
        } else if (relative.startsWith("files/backups/")) {
          key = "database_backups";
          reason = "业务恢复副本，尚未核实其他有效副本，保留";
        } else if (relative.startsWith("cache/")
            || relative.startsWith("code_cache/")
            || relative.startsWith("app_webview/")) {
          key = "cache";
          reason = "浏览器资料、会话与缓存，保留登录和未同步内容";
        } else if (relative.matches("(?i).+\\.(jpg|jpeg|png|webp)")) {
          key = "images";
          reason = "商品图片或拍照资料，保留";
        } else {
          key = "other";
          reason = "正在使用或受保护的本机资料";
        }

        JSONObject category = categories.get(key);
        long size = file.length();
        category.put("bytes", category.getLong("bytes") + size);
        category.put("file_count", category.getInt("file_count") + 1);

        if (key.equals("cache")) {
          String[] parts = relative.split("/");
          // Groups cache files by their first two path segments: app_webview/Default/Cookies
          // becomes app_webview/Default, while cache/a.tmp has only two parts and goes into the
          // loose-files bucket of cache.
          String cacheName = parts[0] + (
            parts.length > 2 ? "/" + parts[1] : "/散文件");
          JSONObject cacheItem = null;
          JSONArray cacheItems = category.getJSONArray("items");
          for (int index = 0; index < cacheItems.length(); index++) {
            if (cacheName.equals(
                cacheItems.getJSONObject(index).getString("name"))) {
              cacheItem = cacheItems.getJSONObject(index);
              break;
            }
          }
          if (cacheItem == null) {
            cacheItem = new JSONObject().put("id", "cache-" + cacheName)
              .put("name", cacheName).put("location", cacheName)
              .put("bytes", 0).put("deletable", false)
              .put("reason", reason);
            cacheItems.put(cacheItem);
          }
          cacheItem.put("bytes", cacheItem.getLong("bytes") + size);
          // optInt is used because a new cache item is created without a file_count field, so the
          // first file counts from 0 to 1.
          cacheItem.put("file_count", cacheItem.optInt("file_count") + 1);
          JSONArray breakdown = cacheItem.optJSONArray("breakdown");
          if (breakdown == null) {
            breakdown = new JSONArray();
            cacheItem.put("breakdown", breakdown).put(
              "breakdown_basis",
              "按目录、文件名或扩展名推断用途，仅统计大小，不读取内容。");
          }
          // The path is lowercased so that the folder and file names below, such as Local Storage
          // or Cookies, match whatever their case on disk.
          String normalized = relative.toLowerCase(Locale.ROOT)
            .replace('\\', '/');
          List<String> storagePath = Arrays.asList(normalized.split("/"));
          String fileName = storagePath.get(storagePath.size() - 1);
          // The first matching rule wins. app_webview/Default/Code Cache/js/x becomes
          // compiled_cache before the http_cache rule can see it.
          // app_webview/Default/Cache/Cache_Data/f_01 has a cache segment, so it becomes
          // http_cache.
          String storageType;
          if (storagePath.contains("indexeddb")
              || storagePath.contains("databases")
              || storagePath.contains("webstorage")) {
            storageType = "web_database";
          } else if (storagePath.contains("local storage")) {
            storageType = "local_storage";
          } else if (storagePath.contains("session storage")) {
            storageType = "session_storage";
          } else if (fileName.equals("cookies")
              || fileName.startsWith("cookies-")
              || fileName.equals("login data")
              || fileName.startsWith("login data-")) {
            storageType = "login";
          } else if (storagePath.contains("service worker")) {
            storageType = "offline_cache";
          } else if (storagePath.contains("file system")
              || storagePath.contains("blob_storage")
              || storagePath.contains("blob storage")) {
            storageType = "file_storage";
          } else if (normalized.startsWith("code_cache/")
              || storagePath.contains("code cache")
              || storagePath.contains("oat_primary")
              || storagePath.contains("gpucache")
              || storagePath.contains("shadercache")
              || storagePath.contains("grshadercache")
              || storagePath.contains("dawncache")
              || storagePath.contains("dawnwebgpucache")
              || storagePath.contains("dawngraphitecache")) {
            storageType = "compiled_cache";
          } else if (fileName.equals("preferences")
              || fileName.equals("secure preferences")
              || fileName.equals("history")
              || fileName.startsWith("history-")
              || fileName.equals("web data")
              || fileName.startsWith("web data-")
              || fileName.equals("visited links")
              || fileName.equals("network persistent state")
              || fileName.equals("transportsecurity")) {
            storageType = "browser_state";
          } else if ((normalized.startsWith("app_webview/")
              && storagePath.contains("cache"))
              || storagePath.contains("http_cache")
              || storagePath.contains("httpcache")) {
            storageType = "http_cache";
          } else if (storagePath.contains("images")
              || storagePath.contains("image_manager_disk_cache")
              || fileName.matches(".+\\.(jpg|jpeg|png|webp|gif|avif)")) {
            storageType = "image_cache";
          } else {
            storageType = "other";
          }

          JSONObject storageItem = null;
          for (int index = 0; index < breakdown.length(); index++) {
            if (storageType.equals(
                breakdown.getJSONObject(index).getString("key"))) {
              storageItem = breakdown.getJSONObject(index);
              break;
            }
          }
          // A storage type is added to the breakdown only when its first file appears, with name
          // and reason taken from the matching CACHE_CATEGORIES row.
          if (storageItem == null) {
            for (String[] definition : BackupSupport.CACHE_CATEGORIES) {
              if (storageType.equals(definition[0])) {
                storageItem = new JSONObject()
                  .put("key", storageType).put("name", definition[1])
                  .put("reason", definition[2]).put("bytes", 0L)
                  .put("file_count", 0).put("largest_files", new JSONArray());
                breakdown.put(storageItem);
                break;
              }
            }
          }
          // Every type chosen above must have a row in CACHE_CATEGORIES; a missing row aborts the
          // whole scan with this exception.
          if (storageItem == null) {
            throw new IllegalStateException("Unknown storage classification");
          }
          storageItem.put("bytes", storageItem.getLong("bytes") + size);
          storageItem.put("file_count", storageItem.getInt("file_count") + 1);
          JSONArray largestFiles = storageItem.getJSONArray("largest_files");
          // Keep only the five largest files, largest first.
          if (largestFiles.length() < 5
              || size > largestFiles.getJSONObject(
                largestFiles.length() - 1).getLong("bytes")) {
            ArrayList<JSONObject> selectedFiles = new ArrayList<>();
            for (int index = 0; index < largestFiles.length(); index++) {
              selectedFiles.add(largestFiles.getJSONObject(index));
            }
            selectedFiles.add(new JSONObject()
              .put("path", relative).put("bytes", size));
            // Ties in size are broken by path, so the kept five are the same whatever order the
            // walk visits files in.
            selectedFiles.sort(Comparator.comparingLong(
              (JSONObject item) -> item.optLong("bytes")).reversed()
              .thenComparing(item -> item.optString("path")));
            largestFiles = new JSONArray();
            for (int index = 0; index < Math.min(5, selectedFiles.size());
                index++) {
              largestFiles.put(selectedFiles.get(index));
            }
            storageItem.put("largest_files", largestFiles);
          }
          continue;
        }
        if (key.equals("other")) {
          continue;
        }

        // The id is the hex SHA-256 of the absolute path, 64 characters, so the same file keeps
        // the same id across scans.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(
          file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        for (byte current : hash) {
          id.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }

        // Installers become deletable only when their name parses as an installed or older
        // version; every other category starts as non-deletable.
        boolean deletable = (key.equals("installers") && isInstalledOrOlderApk(file));
        Set<String> entries = Collections.emptySet();
        File targetFile = null;
        // Only backups named with an eight-digit date and six-digit time qualify, so their -wal or
        // -journal companions are never listed as deletable on their own.
        if (key.equals("database_backups")
            && relative.matches("files/backups/"
              + "product-backup-[0-9]{8}-[0-9]{6}\\.sqlite")) {
          targetFile = new File(dataDir, "databases/product-backup.sqlite");
          if (isSafePath(targetFile)) {
            entries = BackupSupport.compareBackupTables(file, targetFile, false);
          }
          // A non-empty result from the table comparison is what makes a backup deletable; these
          // entries later have to be covered by the caller's authorised set.
          if (!entries.isEmpty()) {
            deletable = true;
            reason = "历史商品备份；较新的完整副本已保留，删除前验证所属店主账号";
          }
        }
        if (deletable && key.equals("installers")) {
          reason = "已安装的旧更新包，可安全清理";
        }
        JSONObject item = new JSONObject()
          .put("id", id.toString())
          .put("name", name)
          .put("location", relative.contains("/")
            ? relative.substring(0, relative.lastIndexOf('/')) : "")
          .put("bytes", size)
          .put("modified_at",
            Instant.ofEpochMilli(file.lastModified()).toString())
          .put("deletable", deletable)
          .put("reason", reason);
        if (!key.equals("other") && !key.equals("cache")) {
          category.getJSONArray("items").put(item);
        }
        if (deletable) {
          // The file key snapshot, and the one for the live target, let deleteSelected detect a
          // replaced or modified file between scan and deletion.
          String sourceKey = fileKey(file);
          BackupRecord record = new BackupRecord();
          record.sourceFile = file;
          record.sourceKey = sourceKey;
          record.metadata = item;
          record.targetFile = targetFile;
          record.targetKey = targetFile == null ? null : fileKey(targetFile);
          record.entries = entries;
          pendingDeletions.put(id.toString(), record);
        }
      }
    }
  }

  /**
   * Validates every selected id before deleting anything, so one bad id rejects the whole request.
   * It then deletes the source files and any companion journal files, and it reports counts plus
   * per-file errors.
   */
  public final synchronized JSONObject deleteSelected(
    String selectedScanId, JSONArray selectedIds, boolean confirmed,
    Set<String> authorizedEntries
  ) throws IOException, JSONException {
    if (!confirmed) {
      throw new IllegalArgumentException("请先确认删除所选文件");
    }
    // Selections expire 600,000 ms (ten minutes) after the scan or once a deletion has used the
    // scan id.
    if (scanId == null
        || !scanId.equals(selectedScanId)
        || System.currentTimeMillis() - scanTimeMillis > 600_000L) {
      throw new IllegalArgumentException("占用明细已过期，请刷新后重新选择");
    }
    // Between 1 and 100 ids are accepted; an empty selection is rejected rather than treated as a
    // no-op.
    if (selectedIds.length() == 0 || selectedIds.length() > 100) {
      throw new IllegalArgumentException("请选择1至100份文件");
    }
    ArrayList<BackupRecord> records = new ArrayList<>();
    HashSet<String> seen = new HashSet<>();
    for (int index = 0; index < selectedIds.length(); index++) {
      String id = selectedIds.getString(index);
      BackupRecord record = pendingDeletions.get(id);
      // A repeated id fails seen.add, so duplicates reject the request instead of being deleted
      // twice.
      if (!seen.add(id) || record == null
          || !record.metadata.getBoolean("deletable")
          || !isSafePath(record.sourceFile)
          || !record.sourceFile.isFile()
          || !fileKey(record.sourceFile).equals(record.sourceKey)) {
        throw new IllegalArgumentException("所选文件已变化或受保护，请刷新后重新选择");
      }
      // Installers carry an empty entry set, which any authorised set contains, so only backup
      // deletions need account authorisation.
      if (!authorizedEntries.containsAll(record.entries)) {
        throw new SecurityException("请联网验证这份备份所属的店主账号后再删除");
      }
      if (record.targetFile != null
          && (!isSafePath(record.targetFile)
            || !record.targetFile.isFile()
            || !fileKey(record.targetFile).equals(record.targetKey))) {
        throw new IllegalArgumentException("当前完整备份文件已更新，请刷新后重试");
      }
      // The comparison is repeated with its third argument set to true, and its result must equal
      // the set recorded at scan time.
      if (record.targetFile != null
          && !BackupSupport.compareBackupTables(
            record.sourceFile, record.targetFile, true)
            .equals(record.entries)) {
        throw new IllegalArgumentException("当前完整备份未通过内容校验，历史备份已保留");
      }
      records.add(record);
    }
    // A scan can be used for one deletion only.
    scanId = null;
    long deletedBytes = 0;
    int deletedFiles = 0;
    JSONArray errors = new JSONArray();
    // Checks are repeated just before each deletion; an exception here stops the loop, and files
    // already deleted stay deleted.
    for (BackupRecord record : records) {
      if (!isSafePath(record.sourceFile) || !record.sourceFile.isFile()
          || !fileKey(record.sourceFile).equals(record.sourceKey)) {
        throw new IllegalArgumentException("文件已变化，已停止删除");
      }
      long size = record.sourceFile.length();
      if (record.sourceFile.delete()) {
        deletedBytes += size;
        deletedFiles++;
      } else {
        errors.put(record.sourceFile.getName() + "：暂时无法删除");
      }
      // Companion files are handled only for backups and only once the main file is really gone.
      if (!record.entries.isEmpty() && !record.sourceFile.exists()) {
        for (String suffix : new String[] {"-wal", "-shm", "-journal"}) {
          File auxiliary = new File(record.sourceFile.getPath() + suffix);
          // A -shm file is removed at any size, but -wal and -journal files are removed only when
          // empty, so pending journal content is kept.
          if (!isSafePath(auxiliary) || !auxiliary.isFile()
              || !(suffix.equals("-shm") || auxiliary.length() == 0)) {
            continue;
          }
          long auxiliarySize = auxiliary.length();
          if (auxiliary.delete()) {
            deletedBytes += auxiliarySize;
            deletedFiles++;
          }
        }
      }
    }
    return new JSONObject()
      .put("deleted_bytes", deletedBytes)
      .put("deleted_files", deletedFiles)
      .put("errors", errors);
  }

  /**
   * Reports whether any selected id refers to a backup with non-empty entries; unknown ids are
   * skipped here rather than rejected.
   */
  public final synchronized boolean requiresAccountVerification(
    String selectedScanId, JSONArray selectedIds
  ) throws JSONException {
    if (scanId == null || !scanId.equals(selectedScanId)) {
      throw new IllegalArgumentException("占用明细已变化，请刷新");
    }
    for (int index = 0; index < selectedIds.length(); index++) {
      BackupRecord record = pendingDeletions.get(selectedIds.getString(index));
      if (record != null && !record.entries.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes installed or older packages and partial downloads older than 86,400,000 ms (24 hours)
   * from the updates folder; the counts are stored in lastCleanup, which the next scan reports.
   */
  public final synchronized void cleanupUpdates() throws JSONException {
    long deletedBytes = 0;
    int deletedFiles = 0;
    File[] children = updatesDir.listFiles();
    if (children != null) {
      for (File file : children) {
        if (!isSafePath(file) || !file.isFile()) {
          continue;
        }
        boolean stalePart =
          partPattern.matcher(file.getName()).matches()
            && System.currentTimeMillis() - file.lastModified() > 86_400_000L;
        if (isInstalledOrOlderApk(file) || stalePart) {
          long size = file.length();
          if (file.delete()) {
            deletedBytes += size;
            deletedFiles++;
          }
        }
      }
    }
    lastCleanup = new JSONObject()
      .put("deleted_bytes", deletedBytes)
      .put("deleted_files", deletedFiles);
  }

  /**
   * Records a verified package in the updates folder as the pending update and deletes every other
   * package matching the name pattern there.
   */
  public final synchronized void markPendingUpdate(File file) {
    file = file.getAbsoluteFile();
    Path target = file.toPath();
    // A caller's absolute path is rewritten onto the canonical root so that the prefix and parent
    // checks against dataDir can match.
    if (target.startsWith(dataDirAbsolute.toPath())) {
      file = new File(dataDir,
        dataDirAbsolute.toPath().relativize(target).toString());
    }
    if (!isSafePath(file)
        || !file.isFile()
        || !file.getParentFile().equals(updatesDir)
        || !apkPattern.matcher(file.getName()).matches()) {
      return;
    }
    pendingUpdateFile = file.getName();
    File[] children = updatesDir.listFiles();
    if (children == null) {
      return;
    }
    // Other names are deleted only when they match the package pattern, so partial downloads and
    // unrecognised files are left in place.
    for (File child : children) {
      if (!child.equals(file)
          && isSafePath(child)
          && child.isFile()
          && apkPattern.matcher(child.getName()).matches()) {
        child.delete();
      }
    }
  }

  /**
   * Returns true when the file's version is equal to or lower than
   * currentVersion. With 1.32.48 current, v1.32.47 and v1.32.48 give true and v1.33.0 gives false.
   * The pending update never counts, and any parse failure, such as a part too long for a long,
   * gives false.
   */
  public final boolean isInstalledOrOlderApk(File file) {
    String name = file.getName();
    Matcher matcher = apkPattern.matcher(name);
    if (file.getName().equals(pendingUpdateFile) || !matcher.matches()) {
      return false;
    }
    try {
      String[] selected = matcher.group(1).split("\\.");
      String[] current = currentVersion.split("\\.");
      if (selected.length != 3 || current.length != 3) {
        return false;
      }
      for (int index = 0; index < 3; index++) {
        long selectedPart = Long.parseLong(selected[index]);
        long currentPart = Long.parseLong(current[index]);
        if (selectedPart != currentPart) {
          return selectedPart < currentPart;
        }
      }
    } catch (Exception ignored) {
      return false;
    }
    return true;
  }

  // Accepts only canonical paths inside the data directory with no symbolic
  // link between the file and that directory.
  public final boolean isSafePath(File file) {
    // Worked case: with root /data/user/0/app, a path that is already canonical and under the root
    // is then walked upward to the root one segment at a time.
    File root = dataDir;
    try {
      File current = file.getAbsoluteFile();
      // A path that does not start with the root, or differs from its canonical form (for example
      // through . or .. segments), is rejected at once.
      if (!current.toPath().startsWith(root.toPath())
          || !current.getCanonicalFile().equals(current)) {
        return false;
      }
      // Each ancestor up to and including the root is checked for being a symbolic link; any link
      // on the way rejects the path.
      while (current != null) {
        if (Files.isSymbolicLink(current.toPath())) {
          return false;
        }
        if (current.equals(root)) {
          return true;
        }
        current = current.getParentFile();
      }
    } catch (Exception ignored) {
      return false;
    }
    return false;
  }

  /**
   * Joins the file system key, size and modification time without following links; a change in any
   * of the three makes the stored key stop matching.
   */
  public static String fileKey(File file) throws IOException {
    BasicFileAttributes attributes = Files.readAttributes(
      file.toPath(), BasicFileAttributes.class,
      LinkOption.NOFOLLOW_LINKS);
    return attributes.fileKey() + ":" + attributes.size()
      + ":" + attributes.lastModifiedTime().toMillis();
  }

}
