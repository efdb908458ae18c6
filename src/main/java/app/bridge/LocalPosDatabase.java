/*
 * Keeps one SQLite database per helper instance, and schemaLevel picks its layout. Level 0 holds a
 * paged product backup, levels 1 to 3 hold receipt and label print records, and any other level
 * holds the native sales ledger. Each open runs onConfigure first, which compares the existing
 * file's tables, columns, indexes, foreign keys and triggers against what onCreate would build,
 * and throws rather than touch a file that differs; onUpgrade refuses every migration. Product
 * pages collect in pending_events and replace products only on the final page, and the readers
 * trust the backup only once meta.complete is 1. Sales go through saveSales and commitSale, which
 * write the sale, lines, inventory events, payments and outbox row in one transaction.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 按 schemaLevel 区分商品备份、打印记录和本机账本的数据库结构。
public final class LocalPosDatabase extends SQLiteOpenHelper {
    /**
     * File name opened by the default constructor and probed by verifyLegacyDatabase; the
     * five-argument constructor may use any other name.
     */
    private static final String NAME = "jalvalia_local_pos.db";

    /**
     * Only on-disk version verifyLegacyDatabase accepts before it runs the ledger structure
     * checks.
     */
    private static final int LEGACY_VERSION = 3;
    /**
     * Version passed by the default constructor; onOpen at level 4 requires the file to end up at
     * exactly this number.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Price keys that confirmProductPrice may overwrite and that mergeConfirmedPrice carries over
     * from a locally confirmed payload.
     */
    public static final String[] PRICE_FIELDS = {"retail_price", "cost_price"};

    /**
     * Chooses which branch every lifecycle hook and onCreate takes: 0 product backup, 1 outputs, 2
     * local_label_outputs, 3 label_intents with label_paper_receipts, any other value the native_*
     * ledger tables.
     */
    public final int schemaLevel;

    /**
     * Default helper for the ledger: level 4 on the fixed file name at DATABASE_VERSION. It uses
     * the application context, so holding this helper does not keep the caller's context alive.
     */
    public LocalPosDatabase(Context context) {
        super(context.getApplicationContext(), NAME, null, DATABASE_VERSION);
        schemaLevel = 4;
    }

    /**
     * Lets callers pick the file, cursor factory, version and layout. The version decides when
     * SQLiteOpenHelper calls onUpgrade or onDowngrade, and both refuse to migrate.
     */
    public LocalPosDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            int schemaLevel) {
        super(context, name, factory, version);
        this.schemaLevel = schemaLevel;
    }

    /**
     * Read-only pre-check of an existing ledger file. A missing file passes silently; otherwise
     * the file must sit at LEGACY_VERSION and pass the level-4 onConfigure checks, and any
     * mismatch surfaces as a SecurityException with the file unchanged.
     */
    public static void verifyLegacyDatabase(Context context) {
        File database = context.getDatabasePath(NAME);
        if (!database.exists()) {
            return;
        }
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(
            database.getAbsolutePath(),
            null,
            SQLiteDatabase.OPEN_READONLY);
        try {
            // Runs before any structural check, so a file at another version is rejected without
            // its tables being read.
            if (raw.getVersion() != LEGACY_VERSION) {
                throw new SecurityException("本机账本需独立维护，原版本和账本保留");
            }
            // A throwaway level-4 helper exists only to reach its onConfigure checks; they run
            // against the raw read-only handle, not a database the helper opened itself.
            try (LocalPosDatabase legacy =
                    new LocalPosDatabase(context)) {
                legacy.onConfigure(raw);
            }
        } finally {
            raw.close();
        }
    }

    /**
     * SQLiteOpenHelper calls this before onCreate, onUpgrade, onDowngrade or onOpen, so every
     * check here runs on the untouched file. Levels 2, 3 and 4 each verify their own tables and
     * return early; any other level falls through to the default configuration.
     */
    @Override
    public void onConfigure(SQLiteDatabase database) {
        if (schemaLevel == 3) {
            int versionNumber = database.getVersion();
            // Level 3 knows two states only: version 0 is a brand-new file that onCreate is about
            // to fill, and version 1 is one it already built.
            if (versionNumber < 0 || versionNumber > 1) {
                throw new SecurityException("打印记录版本无法识别");
            }
            String[] tables = {"label_intents", "label_paper_receipts"};
            String[] schemas = {
                "CREATE TABLE label_intents(scope TEXT NOT NULL,job TEXT NOT NULL,item TEXT "
                    + "NOT NULL,claim TEXT NOT NULL,hash TEXT NOT NULL,metadata TEXT NOT NULL,"
                    + "state TEXT NOT NULL CHECK(state IN ('INTENT','RESULT')),outcome TEXT,"
                    + "detail TEXT NOT NULL DEFAULT '{}',synced INTEGER NOT NULL DEFAULT 0 "
                    + "CHECK(synced IN (0,1)),PRIMARY KEY(scope,job,item),UNIQUE(scope,claim))",
                "CREATE TABLE label_paper_receipts(scope TEXT NOT NULL,id TEXT NOT NULL,job TEXT "
                    + "NOT NULL,item TEXT NOT NULL,copies INTEGER NOT NULL CHECK(copies BETWEEN 1 "
                    + "AND 100),synced INTEGER NOT NULL DEFAULT 0 CHECK(synced IN (0,1)),"
                    + "PRIMARY KEY(scope,id))"};
            // The two arrays are index-aligned, so schemas[i] is the exact CREATE text SQLite
            // stores for tables[i]; it must match onCreate character for character.
            for (int index = 0; index < tables.length; index++) {
                String table = tables[index];
                try (Cursor cursor = database.rawQuery(
                    "SELECT type,sql FROM sqlite_master WHERE name=?",
                    new String[] {table})) {
                    // Missing is acceptable only at version 0. An existing table is rejected at
                    // version 0, because onCreate would then fail or mix with foreign data, and at
                    // version 1 it must be a real table with identical SQL.
                    if (!cursor.moveToFirst()) {
                        if (versionNumber != 0) {
                            throw new SecurityException("打印记录结构不完整");
                        }
                    } else if (versionNumber == 0
                        || !"table".equals(cursor.getString(0))
                        || !schemas[index].equals(cursor.getString(1))) {
                        throw new SecurityException("打印记录结构不兼容，保留原件");
                    }
                }
                // Any trigger on these tables could change rows behind the writes here, so finding
                // one blocks the open.
                try (
                    Cursor cursor =
                        database.rawQuery(
                            "SELECT 1 FROM sqlite_master WHERE type='trigger' AND tbl_name=?",
                            new String[] {table})) {
                    if (cursor.moveToFirst()) {
                        throw new SecurityException("打印记录存在未知触发器");
                    }
                }
            }
            return;
        }
        // Level 2 has no version rule: an absent local_label_outputs is left for onCreate, and a
        // present one must have exactly the SQL that onCreate writes.
        if (schemaLevel == 2) {
            try (
                Cursor cursor =
                    database.rawQuery(
                        "SELECT type,sql FROM sqlite_master WHERE name='local_label_outputs'",
                        null)) {
                if (cursor.moveToFirst()) {
                    String expected =
                        "CREATE TABLE local_label_outputs(scope TEXT NOT NULL,id TEXT NOT NULL,"
                            + "signature TEXT NOT NULL,receipt TEXT NOT NULL,state TEXT NOT NULL,"
                            + "revision INTEGER NOT NULL,synced INTEGER NOT NULL DEFAULT 0,"
                            + "PRIMARY KEY(scope,id))";
                    if (!"table".equals(cursor.getString(0))
                        || !expected.equals(cursor.getString(1))) {
                        throw new SecurityException("本机打印记录不兼容，保留原件");
                    }
                }
            }
            // Same trigger rule as level 3, applied to the single output table.
            try (
                Cursor cursor =
                    database.rawQuery(
                        "SELECT 1 FROM sqlite_master WHERE type='trigger' AND "
                            + "tbl_name='local_label_outputs'",
                        null)) {
                if (cursor.moveToFirst()) {
                    throw new SecurityException("本机打印记录有未知触发器");
                }
            }
            return;
        }
        // Level 4 accepts versions 0 through LEGACY_VERSION and rebuilds the expected schema in a
        // private in-memory database so that each table can be compared attribute by attribute
        // rather than by SQL text.
        if (schemaLevel == 4) {
            // Runs the default configuration before checking, as the final fallback line does for
            // the levels without checks.
            super.onConfigure(database);
            int source = database.getVersion();
            if (source < 0 || source > LEGACY_VERSION) {
                throw new SecurityException("本机账本版本不兼容，保留原件");
            }
            String[] tables = {
                "native_sales",
                "native_sale_items",
                "native_payments",
                "native_inventory_events",
                "native_sync_outbox",
                "native_migrations"
            };
            // SQLiteDatabase.create(null) gives an in-memory database; onCreate fills it with the
            // reference tables, and the finally block closes it whether the checks pass or throw.
            SQLiteDatabase empty = SQLiteDatabase.create(null);
            try {
                onCreate(empty);
                for (String table : tables) {
                    // Which tables must exist depends on the version: at 0 none, at 1 all but
                    // native_migrations, at 2 or above all six. Example: source 1 with no
                    // native_migrations table just skips that table.
                    boolean required =
                        source > 0
                            && (source != 1 || !"native_migrations".equals(table));
                    try (Cursor cursor =
                        database.rawQuery(
                            "SELECT type FROM sqlite_master WHERE lower(name)=?",
                            new String[] {table})) {
                        // A missing table that is not required skips the remaining comparisons for
                        // that name.
                        if (!cursor.moveToFirst()) {
                            if (required) {
                                throw new SecurityException("本机账本结构不完整");
                            }
                            continue;
                        }
                        // At version 0 the file should be empty, so any object with a ledger
                        // table's name, even a matching table, counts as foreign; at higher
                        // versions the name must belong to a table, not a view or index.
                        if (source == 0 || !"table".equals(cursor.getString(0))) {
                            throw new SecurityException("本机账本存在未知对象");
                        }
                    }
                    // The reference side drops columns added after the file's version, and the
                    // live side keeps all columns. Example: source 1 expects native_sales without
                    // local_json and native_scope, so a version-1 file that already has either
                    // column fails here.
                    if (!tableColumns(empty, table, source).equals(
                        tableColumns(database, table, LEGACY_VERSION))) {
                        throw new SecurityException("本机账本列不兼容");
                    }
                    // Compares referenced table, from and to columns and update and delete actions
                    // as sets, so declaration order does not matter.
                    if (!foreignKeySignatures(empty, table).equals(
                        foreignKeySignatures(database, table))) {
                        throw new SecurityException("本机账本引用不兼容");
                    }
                    // Compares uniqueness, origin, partial flag and column list per index; index
                    // names are left out, so automatically named unique indexes still match.
                    if (!indexSignatures(empty, table).equals(indexSignatures(database, table))) {
                        throw new SecurityException("本机账本唯一性结构不兼容");
                    }
                    // Checked after the structure so that a ledger whose columns match is still
                    // refused when a trigger is attached to it.
                    try (Cursor cursor =
                        database.rawQuery(
                            "SELECT 1 FROM sqlite_master WHERE type='trigger' AND "
                                + "lower(tbl_name)=?",
                            new String[] {table})) {
                        if (cursor.moveToFirst()) {
                            throw new SecurityException("本机账本存在未核对触发器");
                        }
                    }
                }
                // Only files that can hold rows are scanned; any row returned by foreign_key_check
                // means a line, payment, event or outbox row points at a missing sale.
                if (source > 0) {
                    try (Cursor cursor = database.rawQuery("PRAGMA foreign_key_check", null)) {
                        if (cursor.moveToFirst()) {
                            throw new SecurityException("本机账本存在孤立资料");
                        }
                    }
                }
            } finally {
                empty.close();
            }
            return;
        }
        // Levels without a structure check (0, 1 and anything not handled above) only get the
        // default configuration.
        super.onConfigure(database);
    }

    /**
     * Builds the schema for the current level on a fresh database. Being final keeps the level-4
     * onConfigure reference copy identical to what a real create produces.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        // These two statements must stay byte-identical to the schemas array in onConfigure, or
        // every reopen of a level-3 file fails the SQL comparison.
        if (schemaLevel == 3) {
            database.execSQL(
                "CREATE TABLE label_intents(scope TEXT NOT NULL,job TEXT NOT NULL,item TEXT "
                    + "NOT NULL,claim TEXT NOT NULL,hash TEXT NOT NULL,metadata TEXT NOT NULL,"
                    + "state TEXT NOT NULL CHECK(state IN ('INTENT','RESULT')),outcome TEXT,"
                    + "detail TEXT NOT NULL DEFAULT '{}',synced INTEGER NOT NULL DEFAULT 0 "
                    + "CHECK(synced IN (0,1)),PRIMARY KEY(scope,job,item),UNIQUE(scope,claim))");
            database.execSQL(
                "CREATE TABLE label_paper_receipts(scope TEXT NOT NULL,id TEXT NOT NULL,job TEXT "
                    + "NOT NULL,item TEXT NOT NULL,copies INTEGER NOT NULL CHECK(copies BETWEEN 1 "
                    + "AND 100),synced INTEGER NOT NULL DEFAULT 0 CHECK(synced IN (0,1)),"
                    + "PRIMARY KEY(scope,id))");
            return;
        }
        // Must match the expected string in the level-2 onConfigure branch exactly.
        if (schemaLevel == 2) {
            database.execSQL(
                "CREATE TABLE local_label_outputs(scope TEXT NOT NULL,id TEXT NOT NULL,"
                    + "signature TEXT NOT NULL,receipt TEXT NOT NULL,state TEXT NOT NULL,"
                    + "revision INTEGER NOT NULL,synced INTEGER NOT NULL DEFAULT 0,PRIMARY KEY"
                    + "(scope,id))");
            return;
        }
        // Receipt send tracking used by beginOutputSend and the level-1 path of finishLabelOutput;
        // attempts counts the send tries.
        if (schemaLevel == 1) {
            database.execSQL(
                "CREATE TABLE outputs(scope TEXT NOT NULL,id TEXT NOT NULL,hash TEXT NOT NULL,"
                    + "state TEXT NOT NULL,attempts INTEGER NOT NULL,PRIMARY KEY(scope,id))");
            return;
        }
        // Every nonzero level other than 1 to 3 gets the ledger tables, including level 4 from the
        // default constructor.
        if (schemaLevel != 0) {
            database.execSQL(
                "CREATE TABLE native_sales ("
                    + "transaction_id TEXT PRIMARY KEY, "
                    + "payload_hash TEXT NOT NULL, "
                    + "payload_json TEXT NOT NULL, "
                    + "local_json TEXT NOT NULL, "
                    + "native_scope TEXT NOT NULL DEFAULT '', "
                    + "store_id TEXT NOT NULL, "
                    + "cashier_account_key TEXT NOT NULL, "
                    + "occurred_at TEXT NOT NULL, "
                    + "total_cents INTEGER NOT NULL, "
                    + "status TEXT NOT NULL, "
                    + "sync_status TEXT NOT NULL, "
                    + "created_at TEXT NOT NULL, "
                    + "updated_at TEXT NOT NULL)");
            database.execSQL(
                "CREATE TABLE native_sale_items ("
                    + "line_id TEXT PRIMARY KEY, "
                    + "transaction_id TEXT NOT NULL, "
                    + "line_no INTEGER NOT NULL, "
                    + "barcode TEXT NOT NULL, "
                    + "name_snapshot TEXT NOT NULL, "
                    + "quantity_milli INTEGER NOT NULL, "
                    + "unit_price_cents INTEGER NOT NULL, "
                    + "line_total_cents INTEGER NOT NULL, "
                    + "FOREIGN KEY(transaction_id) REFERENCES native_sales(transaction_id))");
            database.execSQL(
                "CREATE TABLE native_payments ("
                    + "payment_id TEXT PRIMARY KEY, "
                    + "transaction_id TEXT NOT NULL, "
                    + "payment_type TEXT NOT NULL, "
                    + "amount_cents INTEGER NOT NULL, "
                    + "status TEXT NOT NULL, "
                    + "created_at TEXT NOT NULL, "
                    + "FOREIGN KEY(transaction_id) REFERENCES native_sales(transaction_id))");
            database.execSQL(
                "CREATE TABLE native_inventory_events ("
                    + "event_id TEXT PRIMARY KEY, "
                    + "transaction_id TEXT NOT NULL, "
                    + "barcode TEXT NOT NULL, "
                    + "event_type TEXT NOT NULL, "
                    + "quantity_delta_milli INTEGER NOT NULL, "
                    + "occurred_at TEXT NOT NULL, "
                    + "sync_status TEXT NOT NULL, "
                    + "FOREIGN KEY(transaction_id) REFERENCES native_sales(transaction_id))");
            // The UNIQUE columns allow one outbox row per sale and one per idempotency key;
            // commitSale sets both to the receipt id.
            database.execSQL(
                "CREATE TABLE native_sync_outbox ("
                    + "outbox_id TEXT PRIMARY KEY, "
                    + "transaction_id TEXT NOT NULL UNIQUE, "
                    + "idempotency_key TEXT NOT NULL UNIQUE, "
                    + "payload_json TEXT NOT NULL, "
                    + "status TEXT NOT NULL, "
                    + "attempt_count INTEGER NOT NULL DEFAULT 0, "
                    + "last_error TEXT NOT NULL DEFAULT '', "
                    + "created_at TEXT NOT NULL, "
                    + "updated_at TEXT NOT NULL, "
                    + "FOREIGN KEY(transaction_id) REFERENCES native_sales(transaction_id))");
            database.execSQL(
                "CREATE TABLE native_migrations ("
                    + "migration_id TEXT PRIMARY KEY, "
                    + "source_hash TEXT NOT NULL, "
                    + "imported_count INTEGER NOT NULL, "
                    + "completed_at TEXT NOT NULL)");
            return;
        }
        // Level 0 product backup: products holds the committed copy, meta its cursor and
        // completeness, and pending plus pending_events hold a sync in progress.
        database.execSQL(
            "CREATE TABLE products(resource TEXT NOT NULL,barcode TEXT NOT NULL,payload TEXT NOT "
                + "NULL,PRIMARY KEY(resource,barcode))");
        database.execSQL(
            "CREATE TABLE meta(resource TEXT PRIMARY KEY,cursor INTEGER NOT NULL,complete INTEGER NOT "
                + "NULL,last_success TEXT,item_count INTEGER NOT NULL)");
        database.execSQL(
            "CREATE TABLE pending(resource TEXT PRIMARY KEY,base_cursor INTEGER NOT NULL,cursor "
                + "INTEGER NOT NULL,reset INTEGER NOT NULL)");
        database.execSQL(
            "CREATE TABLE pending_events(resource TEXT NOT NULL,sequence INTEGER NOT NULL,barcode "
                + "TEXT NOT NULL,operation TEXT NOT NULL,payload TEXT,PRIMARY KEY(resource,sequence))");
    }

    /**
     * Runs after create or upgrade. Level 4 insists the file sits at DATABASE_VERSION and that
     * native_sales.native_scope exists as TEXT NOT NULL, since sale lookups filter on that column.
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
        if (schemaLevel == 4) {
            super.onOpen(database);
            // Any version other than DATABASE_VERSION is refused here even if onConfigure accepted
            // it.
            if (database.getVersion() != DATABASE_VERSION) {
                throw new SecurityException("本机账本版本不兼容");
            }
            try (
                Cursor cursor =
                    database.rawQuery("PRAGMA table_info(native_sales)", null)) {
                boolean verified = false;
                while (cursor.moveToNext()) {
                    if ("native_scope".equals(cursor.getString(1))) {
                        verified =
                            "TEXT".equals(cursor.getString(2)) && cursor.getInt(3) == 1;
                        break;
                    }
                }
                if (!verified) {
                    throw new SecurityException("本机账本范围结构不兼容");
                }
            }
            return;
        }
        super.onOpen(database);
    }

    /**
     * Every level refuses to upgrade, so a helper version above the file's version always fails to
     * open. Level 0 throws IllegalStateException, levels 1 to 3 SecurityException and the rest
     * SQLiteException.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (schemaLevel != 0) {
            if (schemaLevel == 1) {
                throw new SecurityException("小票打印记录版本不兼容");
            } else if (schemaLevel == 2) {
                throw new SecurityException("本机打印记录需独立维护");
            } else if (schemaLevel == 3) {
                throw new SecurityException("打印记录需独立维护，保留原件");
            } else {
                throw new SQLiteException("本机账本需独立维护，版本更新不会自动迁移或改写账本");
            }
        }
        throw new IllegalStateException("商品备份格式需要显式迁移，不能清空旧备份");
    }

    /**
     * Level 3 names its own refusal; other levels fall back to SQLiteOpenHelper's default
     * downgrade handling.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (schemaLevel == 3) {
            throw new SecurityException("打印记录来自更新版本，保留原件");
        }
        super.onDowngrade(database, oldVersion, newVersion);
    }

    /**
     * Returns one page of the committed backup as items, limit, offset, has_more and next_offset.
     * An empty search pages in SQL; a non-empty search scans every row in barcode order and
     * filters in Java, so offset counts matches, not rows.
     */
    public synchronized JSONObject searchProducts(
            String resource, String text, int offset, int limit) throws JSONException {
        resource = validateResource(resource);
        String normalized = text == null ? "" : text.trim();
        if (normalized.length() > 128) {
            throw new IllegalArgumentException("搜索内容过长");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("搜索位置无效");
        }
        // Clamps the page size to 1..500: a limit of 0 or below gives 1, and 1000 gives 500.
        int size = Math.max(1, Math.min(limit, 500));
        JSONArray products = new JSONArray();
        JSONObject page =
            new JSONObject()
                .put("items", products)
                .put("limit", size)
                .put("offset", offset)
                .put("has_more", false);
        SQLiteDatabase database = getReadableDatabase();
        // Until a full backup has completed, the caller gets an empty page rather than a
        // half-written product list.
        if (queryLong(database, "SELECT complete FROM meta WHERE resource=?", resource, 0) != 1) {
            return page;
        }
        String needle = normalized.toLowerCase(Locale.ROOT);
        String sql =
            "SELECT barcode,payload FROM products WHERE resource=? ORDER BY barcode";
        String[] arguments = new String[] {resource};
        // Asks for one row more than the page size; if that extra row arrives, the loop sets
        // has_more and stops without adding it.
        if (needle.isEmpty()) {
            sql = sql + " LIMIT ? OFFSET ?";
            arguments =
                new String[] {
                    resource,
                    String.valueOf(size + 1),
                    String.valueOf(offset)
                };
        }
        int matched = 0;
        try (Cursor cursor = database.rawQuery(sql, arguments)) {
            while (cursor.moveToNext()) {
                // Only the SQL-paged path uses this exit, because there the row count already
                // reflects the offset.
                if (needle.isEmpty() && products.length() >= size) {
                    page.put("has_more", true);
                    break;
                }
                JSONObject product = new JSONObject(cursor.getString(1));
                // The match text joins barcode, name, short_name and additional_info, lowercased
                // with Locale.ROOT. Example: needle "milk" matches a product whose short_name
                // contains "Milk".
                if (!needle.isEmpty()) {
                    String searchText =
                        (cursor.getString(0)
                                + " "
                                + product.optString("name", "")
                                + " "
                                + product.optString("short_name", "")
                                + " "
                                + product.optString("additional_info", ""))
                            .toLowerCase(Locale.ROOT);
                    if (!searchText.contains(needle)) {
                        continue;
                    }
                    // Matches up to offset are counted but skipped. Example: offset 20 and size 10
                    // skips matches 1 to 20, keeps 21 to 30, and match 31 sets has_more.
                    matched += 1;
                    if (matched <= offset) {
                        continue;
                    }
                }
                // A match found after the page is full proves more results exist, so the scan
                // stops there.
                if (products.length() >= size) {
                    page.put("has_more", true);
                    break;
                }
                // Only a fixed set of fields is exposed. source_updated_at falls back to
                // updated_at, checkout_details_complete is true only when promotion_rules is a
                // JSON array, and offline_editable is always false here.
                products.put(
                    new JSONObject()
                        .put("barcode", cursor.getString(0))
                        .put("name", product.optString("name", ""))
                        .put("short_name", product.optString("short_name", ""))
                        .put("additional_info", product.optString("additional_info", ""))
                        .put("specification", product.optString("specification", ""))
                        .put("unit", product.optString("unit", ""))
                        .put("category", product.optString("category", ""))
                        .put("subcategory", product.optString("subcategory", ""))
                        .put(
                            "source_updated_at",
                            product.optString("source_updated_at", product.optString("updated_at", "")))
                        .put("retail_price", product.opt("retail_price"))
                        .put("promotion_rules", product.optJSONArray("promotion_rules"))
                        .put("checkout_details_complete", product.optJSONArray("promotion_rules") != null)
                        .put("offline_editable", false));
            }
        }
        // next_offset adds the returned count to the incoming offset. Example: offset 20 with 10
        // items gives 30, the value to pass for the next page.
        page.put("next_offset", offset + products.length());
        return page;
    }

    /**
     * Combines meta and pending into one status object. Each value has a default, so an unknown
     * resource reports cursor 0, not complete, item_count 0 and an empty last_success.
     */
    public synchronized JSONObject syncStatus(String resource) throws JSONException {
        resource = validateResource(resource);
        SQLiteDatabase database = getReadableDatabase();
        long cursor = queryLong(database, "SELECT cursor FROM meta WHERE resource=?", resource, 0);
        // With no sync in progress the request cursor equals the committed cursor, so a caller
        // resuming paging starts after the last committed sequence.
        long requestCursor =
            queryLong(database, "SELECT cursor FROM pending WHERE resource=?", resource, cursor);
        long itemCount =
            queryLong(database, "SELECT item_count FROM meta WHERE resource=?", resource, 0);
        boolean complete =
            queryLong(database, "SELECT complete FROM meta WHERE resource=?", resource, 0) == 1;
        String last = "";
        // last_success can be stored as NULL, so it is read directly and turned into an empty
        // string in the reply.
        try (Cursor result =
                database.rawQuery(
                    "SELECT last_success FROM meta WHERE resource=?", new String[] {resource})) {
            if (result.moveToFirst()) {
                last = result.getString(0);
            }
        }
        return new JSONObject()
                .put("complete", complete)
                .put("cursor", cursor)
                .put("request_cursor", requestCursor)
                .put("item_count", itemCount)
                .put("last_success", last == null ? "" : last);
    }

    /**
     * Hands back the whole stored payload for offline editing, but only when the backup is
     * complete and the product row is fully filled in.
     */
    public synchronized JSONObject offlineProductForEdit(String resource, String barcode)
            throws JSONException {
        resource = validateResource(resource);
        String normalizedBarcode = barcode == null ? "" : barcode.trim();
        if (normalizedBarcode.isEmpty() || normalizedBarcode.length() > 128) {
            throw new IllegalArgumentException("商品条码无效");
        }
        SQLiteDatabase database = getReadableDatabase();
        if (queryLong(database, "SELECT complete FROM meta WHERE resource=?", resource, 0) != 1) {
            throw new IllegalStateException("手机商品备份尚未完成");
        }
        try (Cursor cursor =
                database.rawQuery(
                    "SELECT payload FROM products WHERE resource=? AND barcode=?",
                    new String[] {resource, normalizedBarcode})) {
            if (!cursor.moveToFirst()) {
                throw new IllegalArgumentException("本机备份没有该商品");
            }
            JSONObject product = new JSONObject(cursor.getString(0));
            // A payload is editable offline only when _offline_editor_complete is 1, its barcode
            // equals the requested one, and updated_at is non-empty; offlineEditorCounts applies
            // the same three tests.
            if (product.optInt("_offline_editor_complete", 0) != 1
                    || !normalizedBarcode.equals(product.optString("barcode", ""))
                    || product.optString("updated_at", "").isEmpty()) {
                throw new IllegalStateException("商品资料尚未补齐，请在线更新备份后再离线修改");
            }
            return product;
        }
    }

    /**
     * Counts every stored row for the resource and how many pass the offline-edit test, whether or
     * not meta marks the backup complete.
     */
    public synchronized JSONObject offlineEditorCounts(String resource) throws JSONException {
        String[] arguments = {validateResource(resource)};
        long itemCount = 0;
        long completeCount = 0;
        try (Cursor cursor =
                getReadableDatabase()
                        .rawQuery("SELECT barcode,payload FROM products WHERE resource=?", arguments)) {
            while (cursor.moveToNext()) {
                itemCount += 1;
                JSONObject product = new JSONObject(cursor.getString(1));
                if (product.optInt("_offline_editor_complete", 0) == 1
                        && cursor.getString(0).equals(product.optString("barcode", ""))
                        && !product.optString("updated_at", "").isEmpty()) {
                    completeCount += 1;
                }
            }
        }
        return new JSONObject().put("item_count", itemCount).put("complete_item_count", completeCount);
    }

    /**
     * Always returns the trimmed barcode with offline_editable false; product stays JSON null
     * unless the backup is complete and holds that barcode.
     */
    public synchronized JSONObject productSummary(String resource, String barcode) throws JSONException {
        resource = validateResource(resource);
        String normalizedBarcode = barcode == null ? "" : barcode.trim();
        if (normalizedBarcode.isEmpty() || normalizedBarcode.length() > 128) {
            throw new IllegalArgumentException("商品条码无效");
        }
        JSONObject result =
                new JSONObject()
                        .put("barcode", normalizedBarcode)
                        .put("product", JSONObject.NULL)
                        .put("offline_editable", false);
        SQLiteDatabase database = getReadableDatabase();
        if (queryLong(database, "SELECT complete FROM meta WHERE resource=?", resource, 0) != 1) {
            return result;
        }
        try (Cursor cursor =
                database.rawQuery(
                        "SELECT payload FROM products WHERE resource=? AND barcode=?",
                        new String[] {resource, normalizedBarcode})) {
            if (cursor.moveToFirst()) {
                JSONObject stored = new JSONObject(cursor.getString(0));
                JSONObject product = new JSONObject();
                // Only fields present in the stored payload are copied, so a missing price stays
                // absent, not null.
                String[] fields = {"barcode", "name", "short_name", "retail_price", "specification", "unit",
                        "category", "subcategory", "additional_info", "source_updated_at", "updated_at"};
                for (String field : fields) {
                    if (stored.has(field)) {
                        product.put(field, stored.get(field));
                    }
                }
                result.put("product", product);
            }
        }
        return result;
    }

    /**
     * Starts a full re-download. Any half-finished sync is discarded, and the pending cursor goes
     * back to 0 with reset 1, so the final page of applyProductSnapshot removes products absent
     * from the new data.
     */
    public synchronized void beginProductReset(String resource) {
        resource = validateResource(resource);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            long current = queryLong(database, "SELECT cursor FROM meta WHERE resource=?", resource, 0);
            database.delete("pending_events", "resource=?", new String[] {resource});
            database.delete("pending", "resource=?", new String[] {resource});
            ContentValues values = new ContentValues();
            values.put("resource", resource);
            // base_cursor keeps the committed cursor for reference while paging restarts from
            // sequence 0.
            values.put("base_cursor", current);
            values.put("cursor", 0);
            values.put("reset", 1);
            database.insertOrThrow("pending", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Applies a server-confirmed price to one stored product. It returns false without writing
     * when the backup is incomplete, the product is missing, the gid differs, or the confirmation
     * is older than the last one applied.
     */
    public synchronized boolean confirmProductPrice(String resource, JSONObject confirmation)
            throws JSONException {
        resource = validateResource(resource);
        String barcode = confirmation.getString("barcode");
        String confirmedAt = confirmation.getString("updated_at");
        // A missing or non-positive gid rejects the call, so it cannot match a stored payload with
        // no gid, which reads as 0.
        long generation = confirmation.optLong("gid", 0);
        if (barcode.isEmpty() || barcode.length() > 128 || confirmedAt.isEmpty() || generation <= 0) {
            throw new IllegalArgumentException("已保存商品的身份或版本无效");
        }
        SQLiteDatabase database = getWritableDatabase();
        // This check runs before the transaction opens, so an early false return leaves no
        // transaction behind.
        if (queryLong(database, "SELECT complete FROM meta WHERE resource=?", resource, 0) != 1) {
            return false;
        }
        database.beginTransaction();
        try (
                Cursor cursor =
                        database.rawQuery(
                                "SELECT payload FROM products WHERE resource=? AND barcode=?", new String[] {resource, barcode})) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            JSONObject existing = new JSONObject(cursor.getString(0));
            // The confirmation must belong to the same product generation; a payload from another
            // gid keeps its own prices.
            if (existing.optLong("gid", 0) != confirmation.getLong("gid")) {
                return false;
            }
            // The local timestamp is the last confirmed price time, or the payload's updated_at
            // when no confirmation was stored.
            String localConfirmation =
                    existing.optString("_confirmed_price_at", existing.optString("updated_at"));
            // Timestamps are compared as strings, so both sides need the same format for the
            // ordering to hold; an equal time is accepted again.
            if (confirmedAt.compareTo(localConfirmation) < 0) {
                return false;
            }
            for (String field : PRICE_FIELDS) {
                if (confirmation.has(field)) {
                    Object value = confirmation.get(field);
                    // JSON null clears a price; any other value must read as a finite double,
                    // otherwise getDouble throws JSONException or the check throws
                    // IllegalArgumentException.
                    if (value != JSONObject.NULL && !Double.isFinite(confirmation.getDouble(field))) {
                        throw new IllegalArgumentException("商品价格无效");
                    }
                    existing.put(field, value);
                }
            }
            existing.put("_confirmed_price_at", confirmedAt);
            ContentValues values = new ContentValues();
            values.put("payload", existing.toString());
            database.update(
                    "products", values, "resource=? AND barcode=?", new String[] {resource, barcode});
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds one server page of product events to pending_events. On the final page (has_more false)
     * it rebuilds products, checks the row count, commits meta and clears the pending state. All
     * of this runs in one transaction, so a failed check leaves the committed backup and earlier
     * pages as they were.
     */
    public synchronized JSONObject applyProductSnapshot(String resource, JSONObject snapshot)
            throws JSONException {
        resource = validateResource(resource);
        JSONArray batch = snapshot.getJSONArray("events");
        // 500 events is the largest page accepted.
        if (batch.length() > 500) {
            throw new IllegalArgumentException("商品备份分页过大");
        }
        long finalCursor = snapshot.getLong("cursor");
        int expected = snapshot.getInt("item_count");
        if (expected < 0 || finalCursor < 0) {
            throw new IllegalArgumentException("商品备份响应无效");
        }
        boolean hasMore = snapshot.getBoolean("has_more");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            long base =
                    queryLong(database, "SELECT cursor FROM meta WHERE resource=?", resource, 0);
            boolean complete =
                    queryLong(database, "SELECT complete FROM meta WHERE resource=?", resource, 0)
                            == 1;
            // The first page of a sync creates the pending row from meta. An incomplete or
            // never-finished backup sets reset 1, so the final page replaces products instead of
            // merging into them.
            try (Cursor cursor =
                    database.rawQuery(
                            "SELECT cursor FROM pending WHERE resource=?", new String[] {resource})) {
                if (!cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("resource", resource);
                    values.put("base_cursor", base);
                    values.put("cursor", base);
                    values.put("reset", complete ? 0 : 1);
                    database.insertOrThrow("pending", null, values);
                }
            }
            long cursor =
                    queryLong(
                            database, "SELECT cursor FROM pending WHERE resource=?", resource, 0);
            // The server cursor may not go behind what has already been staged.
            if (finalCursor < cursor) {
                throw new IllegalArgumentException("商品备份游标回退");
            }
            // The last accepted event sequence becomes the new cursor. Example: pending cursor 100
            // with events 101, 105 and 110 returns 110, so the page's cursor field must also be
            // 110; a value of 108 throws.
            long appliedCursor = insertProductEvents(database, resource, batch, cursor);
            if (finalCursor != appliedCursor) {
                throw new IllegalArgumentException("商品备份游标与内容不匹配");
            }
            ContentValues pending = new ContentValues();
            pending.put("cursor", appliedCursor);
            database.update("pending", pending, "resource=?", new String[] {resource});
            // Earlier pages only grow pending_events; products and meta stay as they were, so
            // readers keep seeing the last complete backup.
            if (!hasMore) {
                boolean replace =
                        queryLong(
                                        database,
                                        "SELECT reset FROM pending WHERE resource=?",
                                        resource,
                                        0)
                                == 1;
                // During a reset, products that get a new upsert are kept until replay, so
                // mergeConfirmedPrice can still see their locally confirmed price; every other
                // product of the resource is removed.
                if (replace) {
                    database.delete(
                            "products",
                            "resource=? AND barcode NOT IN (SELECT barcode FROM pending_events WHERE "
                                    + "resource=? AND operation='upsert')",
                            new String[] {resource, resource});
                }
                // A direct copy is possible only when the reset left products empty and each
                // barcode has exactly one event, an upsert; MIN(operation) picks up any delete
                // because "delete" sorts before "upsert".
                boolean bulkReplace =
                        replace
                                && queryLong(
                                                database,
                                                "SELECT 1 FROM products WHERE resource=? LIMIT 1",
                                                resource,
                                                0)
                                == 0
                                && queryLong(
                                                database,
                                                "SELECT 1 FROM pending_events WHERE resource=? GROUP "
                                                        + "BY barcode HAVING COUNT(*) > 1 OR MIN(operation) "
                                                        + "<> 'upsert' LIMIT 1",
                                                resource,
                                                0)
                                        == 0;
                // The direct copy skips mergeConfirmedPrice, which is fine because no earlier
                // product row remains to merge from.
                if (bulkReplace) {
                    database.execSQL(
                            "INSERT INTO products(resource,barcode,payload) SELECT "
                                    + "resource,barcode,payload FROM pending_events WHERE resource=?",
                            new Object[] {resource});
                } else {
                    // Otherwise events are replayed in sequence order, so a later delete or upsert
                    // of the same barcode overrides an earlier one.
                    try (Cursor eventCursor =
                            database.rawQuery(
                                    "SELECT barcode,operation,payload FROM pending_events WHERE "
                                            + "resource=? ORDER BY sequence",
                                    new String[] {resource})) {
                        while (eventCursor.moveToNext()) {
                            String barcode = eventCursor.getString(0);
                            if ("delete".equals(eventCursor.getString(1))) {
                                database.delete(
                                        "products",
                                        "resource=? AND barcode=?",
                                        new String[] {resource, barcode});
                                continue;
                            }
                            ContentValues product = new ContentValues();
                            product.put("resource", resource);
                            product.put("barcode", barcode);
                            // Upserts keep a newer locally confirmed price for the same gid
                            // instead of the server price.
                            product.put(
                                    "payload",
                                    mergeConfirmedPrice(
                                            database, resource, barcode, eventCursor.getString(2)));
                            database.insertWithOnConflict(
                                    "products", null, product, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                }
                // The final row count must equal item_count from the server; a mismatch throws and
                // the transaction rolls back, including this page's events.
                if (queryLong(
                                database,
                                "SELECT COUNT(*) FROM products WHERE resource=?",
                                resource,
                                0)
                        != expected) {
                    throw new IllegalArgumentException("商品备份数量校验失败");
                }
                // Commits the sync: cursor, complete = 1, item_count and a last_success timestamp
                // replace the resource's meta row.
                ContentValues meta = new ContentValues();
                meta.put("resource", resource);
                meta.put("cursor", appliedCursor);
                meta.put("complete", 1);
                meta.put("item_count", expected);
                meta.put("last_success", Instant.now().toString());
                database.insertWithOnConflict(
                        "meta", null, meta, SQLiteDatabase.CONFLICT_REPLACE);
                // Pending state is cleared only after meta is written, inside the same
                // transaction.
                database.delete("pending_events", "resource=?", new String[] {resource});
                database.delete("pending", "resource=?", new String[] {resource});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction ends, so the returned status reflects what was committed.
        return syncStatus(resource);
    }

    /**
     * Checks and stages a batch of product events and returns the last accepted sequence. Any
     * invalid event throws; the caller's transaction then discards the rows already inserted.
     */
    public static long insertProductEvents(
            SQLiteDatabase database, String resource, JSONArray events, long cursor)
            throws JSONException {
        // An empty batch returns the cursor unchanged, so a page with no events must repeat the
        // current cursor.
        if (events.length() == 0) {
            return cursor;
        }
        try (SQLiteStatement statement =
                database.compileStatement(
                        "INSERT INTO pending_events(resource,sequence,barcode,operation,payload) "
                                + "VALUES(?,?,?,?,?)")) {
            // The resource stays bound across every execution of the compiled statement; the other
            // parameters are rebound for each event.
            statement.bindString(1, resource);
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                long sequence = event.getLong("sequence");
                String barcode = event.getString("barcode").trim();
                String operation = event.getString("operation");
                // Sequences must rise strictly, because each accepted event becomes the new lower
                // bound. Example: 101 after 100 passes, and a second 101 is rejected as a
                // duplicate.
                if (sequence <= cursor
                        || barcode.isEmpty()
                        || barcode.length() > 128
                        || (!"upsert".equals(operation) && !"delete".equals(operation))) {
                    throw new IllegalArgumentException("商品备份事件无效或重复");
                }
                String payload = null;
                if ("upsert".equals(operation)) {
                    payload = event.getString("product_json");
                    // Upsert payloads are limited to 200000 chars, and the hex digest from
                    // ReleaseVerifier.sha256Hex of their UTF-8 bytes must equal the event's
                    // fingerprint before the JSON is parsed.
                    if (payload.length() > 200000
                            || !ReleaseVerifier.sha256Hex(payload.getBytes(StandardCharsets.UTF_8))
                                    .equals(event.getString("fingerprint"))) {
                        throw new IllegalArgumentException("商品备份内容校验失败");
                    }
                    JSONObject product = new JSONObject(payload);
                    if (!barcode.equals(product.getString("barcode"))) {
                        throw new IllegalArgumentException("商品备份条码不匹配");
                    }
                }
                // The running cursor moves forward only after the event has passed every check.
                cursor = sequence;
                statement.bindLong(2, cursor);
                statement.bindString(3, barcode);
                statement.bindString(4, operation);
                if (payload == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, payload);
                }
                statement.executeInsert();
            }
        }
        return cursor;
    }

    /**
     * Returns the incoming payload, or a copy of it carrying the stored confirmed prices. That
     * happens only when the stored row has _confirmed_price_at, the gids match, and that time is
     * later than the incoming updated_at.
     */
    public static String mergeConfirmedPrice(
            SQLiteDatabase database, String resource, String barcode, String incomingPayload)
            throws JSONException {
        try (Cursor cursor =
                database.rawQuery(
                        "SELECT payload FROM products WHERE resource=? AND barcode=?", new String[] {resource, barcode})) {
            if (!cursor.moveToFirst()) {
                return incomingPayload;
            }
            JSONObject existing = new JSONObject(cursor.getString(0));
            // Rows never confirmed locally always take the server payload as is.
            String confirmedAt = existing.optString("_confirmed_price_at");
            if (confirmedAt.isEmpty()) {
                return incomingPayload;
            }
            JSONObject incoming = new JSONObject(incomingPayload);
            // Defaults of 0 and -1 mean that a payload lacking gid never matches. An incoming
            // updated_at equal to or later than the confirmation replaces the local price.
            if (existing.optLong("gid", 0) != incoming.optLong("gid", -1)
                    || confirmedAt.compareTo(incoming.optString("updated_at")) <= 0) {
                return incomingPayload;
            }
            // Only price fields present locally are copied, and the confirmation time is carried
            // over so the same rule applies on the next sync.
            for (String field : PRICE_FIELDS) {
                if (existing.has(field)) {
                    incoming.put(field, existing.get(field));
                }
            }
            incoming.put("_confirmed_price_at", confirmedAt);
            return incoming.toString();
        }
    }

    /**
     * Trims the resource key and requires 1 to 160 chars; callers use the trimmed value as the key
     * in every table.
     */
    public static String validateResource(String resource) {
        String value = resource == null ? "" : resource.trim();
        if (value.isEmpty() || value.length() > 160) {
            throw new IllegalArgumentException("商品数据库身份无效");
        }
        return value;
    }

    /**
     * Marks a ledger sale and its outbox row ACKED once the host returns the matching payload
     * hash. All errors, database failures included, become an ERROR JSON string, not an exception.
     */
    public synchronized String acknowledgeSale(
            OperatorContext operator, String transactionId, String hash) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            // The sale must exist under the caller's native_scope; a sale from another scope or
            // one with a different hash is refused and nothing is written.
            try (Cursor cursor =
                    database.rawQuery(
                            "SELECT s.payload_hash FROM native_sales s WHERE s.transaction_id=? "
                                + "AND s.native_scope=?",
                            new String[] {transactionId, operator.contextKey})) {
                if (!cursor.moveToFirst() || !hash.equals(cursor.getString(0))) {
                    throw new SecurityException("主机原交易摘要不匹配");
                }
                ContentValues values = new ContentValues();
                values.put("sync_status", "ACKED");
                values.put("updated_at", Instant.now().toString());
                // Both updates share the transaction, so the sale and the outbox row change status
                // together.
                database.update(
                        "native_sales", values, "transaction_id=?", new String[] {transactionId});
                ContentValues outbox = new ContentValues();
                outbox.put("status", "ACKED");
                outbox.put("updated_at", Instant.now().toString());
                database.update(
                        "native_sync_outbox", outbox, "transaction_id=?", new String[] {transactionId});
                database.setTransactionSuccessful();
                return statusJson("ACKED", transactionId);
            } finally {
                database.endTransaction();
            }
        } catch (Exception error) {
            return errorJson(errorMessage(error));
        }
    }

    /**
     * Returns the caller's stored sales for one store and cashier, oldest occurred_at first, with
     * a status field mapped from sync_status.
     */
    public synchronized String listSales(SessionGuard filter, OperatorContext operator) {
        try {
            // The guard is checked before the query, after each row and before the reply, so a
            // session that ends partway through yields an error rather than a partial list.
            filter.checkCheckout(operator);
            SQLiteDatabase database = getReadableDatabase();
            JSONArray transactions = new JSONArray();
            // Rows are filtered on scope, store and cashier together; occurred_at is ordered as
            // text.
            try (
                Cursor cursor =
                    database.rawQuery(
                        "SELECT s.local_json,s.sync_status FROM native_sales s "
                            + "WHERE s.native_scope=? "
                            + "AND s.store_id=? AND s.cashier_account_key=? ORDER BY "
                            + "s.occurred_at ASC",
                        new String[] {
                            operator.contextKey, operator.catalogId, operator.accountKey
                        })) {
                while (cursor.moveToNext()) {
                    filter.checkCheckout(operator);
                    // Rows with no stored local projection cannot be rebuilt as JSON and are left
                    // out.
                    if (cursor.getString(0).isEmpty()) {
                        continue;
                    }
                    JSONObject transaction = new JSONObject(cursor.getString(0));
                    String status = cursor.getString(1);
                    transaction.put("native_sync_status", status);
                    // ACKED shows as synced, PENDING and FAILED as pending, and any other status
                    // as review_required.
                    transaction.put(
                            "status",
                            "ACKED".equals(status)
                                    ? "synced"
                                    : "PENDING".equals(status) || "FAILED".equals(status)
                                            ? "pending"
                                            : "review_required");
                    transactions.put(transaction);
                }
            }
            filter.checkCheckout(operator);
            return new JSONObject()
                    .put("status", "OK")
                    .put("transactions", transactions)
                    .toString();
        } catch (Exception error) {
            return errorJson(errorMessage(error));
        }
    }

    /**
     * Saves one sale, or with migration true a whole array of up to 2000 sales, in one
     * transaction. Any failed guard, identity, ownership or hash check rolls back the whole batch
     * and returns an ERROR JSON string.
     */
    public synchronized String saveSales(
            SessionGuard callback, OperatorContext operator, String body, boolean migration) {
        try {
            callback.checkCheckout(operator);
            // The UTF-8 body may not exceed 524288 bytes; a null body is rejected the same way.
            if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 524288) {
                throw new SecurityException("交易内容过大");
            }
            // The normal path wraps the single sale object in an array so both modes share one
            // loop.
            JSONArray sales;
            if (migration) {
                sales = new JSONArray(body);
            } else {
                sales = new JSONArray().put(new JSONObject(body));
            }
            if (sales.length() > 2000) {
                throw new SecurityException("迁移数量过大");
            }
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                String result = "MIGRATED";
                for (int index = 0; index < sales.length(); index++) {
                    callback.checkCheckout(operator);
                    JSONObject sale = sales.getJSONObject(index);
                    // Each sale is checked against the operator's identity before any database
                    // lookup for it.
                    operator.verifyIdentity(sale);
                    String receiptId = String.valueOf(sale.optString("client_receipt_id")).trim();
                    if (!receiptId.matches("[A-Za-z0-9_-]{8,160}")) {
                        throw new IllegalArgumentException("交易编号无效");
                    }
                    // A sale stored under a different non-empty scope belongs to another operator
                    // and is never touched; an empty scope marks a row with no owner yet.
                    try (Cursor cursor =
                            database.rawQuery(
                                    "SELECT native_scope FROM native_sales WHERE transaction_id=?",
                                    new String[] {receiptId})) {
                        if (cursor.moveToFirst()
                                && !cursor.getString(0).isEmpty()
                                && !operator.contextKey.equals(cursor.getString(0))) {
                            throw new SecurityException("交易属于其他人员");
                        }
                    }
                    // known tells whether the receipt id is already stored; sameScope is false
                    // both for new ids and for stored rows whose scope is still empty.
                    boolean known = findSalePayloadHash(database, receiptId) != null;
                    boolean sameScope = true;
                    try (Cursor cursor =
                            database.rawQuery(
                                    "SELECT native_scope FROM native_sales WHERE transaction_id=?",
                                    new String[] {receiptId})) {
                        if (!cursor.moveToFirst() || !operator.contextKey.equals(cursor.getString(0))) {
                            sameScope = false;
                        }
                    }
                    // A stored sale with no owner can be claimed only when the operator's
                    // legacyReceiptHashes maps its id to the SHA-256 of its checked raw payload.
                    if (known
                            && !sameScope
                            && !operator.legacyReceiptHashes
                                    .optString(receiptId)
                                    .equals(sha256Hex(checkedRawPayload(sale)))) {
                        throw new SecurityException("旧交易缺少可信主机逐笔映射，原件已保留");
                    }
                    // New migrated sales are stored as review_required and new direct sales as
                    // pending; for stored sales the status is left alone because commitSale does
                    // not rewrite them.
                    if (migration && !known) {
                        sale.put("status", "review_required");
                    } else if (!known) {
                        sale.put("status", "pending");
                    }
                    result = commitSale(database, sale);
                    // Ownership is stamped on direct saves and on known sales; new migrated sales
                    // keep the empty default scope.
                    if (!migration || known) {
                        ContentValues values = new ContentValues();
                        values.put("native_scope", operator.contextKey);
                        database.update(
                                "native_sales", values, "transaction_id=?", new String[] {receiptId});
                    }
                }
                callback.checkCheckout(operator);
                database.setTransactionSuccessful();
                // Migration always reports MIGRATED. A single save reports COMMITTED or EXISTS
                // from commitSale with the request's receipt id.
                return migration
                        ? "{\"status\":\"MIGRATED\"}"
                        : statusJson(result, sales.getJSONObject(0).getString("client_receipt_id"));
            } finally {
                database.endTransaction();
            }
        } catch (Exception error) {
            return errorJson(errorMessage(error));
        }
    }

    /**
     * Records that a printed label came out of the printer. The call is idempotent per claim, and
     * the count for a label may never go below one already recorded.
     */
    public synchronized void confirmPaperReceipt(
            String scope, String claim, String job, String item, int copies)
            throws JSONException {
        // copies uses the same 1..100 range as the table's CHECK constraint, so bad input fails
        // before SQL does.
        if (!claim.matches("[A-Za-z0-9_-]{1,160}") || copies < 1 || copies > 100) {
            throw new SecurityException("出纸确认无效");
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Requires a finished send whose outcome is accepted or uncertain, and copies no
            // higher than the copies in that send's metadata. Example: metadata copies 5 allows at
            // most 5.
            try (Cursor cursor =
                    database.rawQuery(
                            "SELECT metadata,outcome FROM label_intents WHERE "
                                    + "scope=? AND job=? AND item=? AND state='RESULT'",
                            new String[] {scope, job, item})) {
                if (!cursor.moveToFirst()
                        || !Arrays.asList("accepted", "uncertain").contains(cursor.getString(1))
                        || copies > new JSONObject(cursor.getString(0)).getInt("copies")) {
                    throw new SecurityException("这张价签没有可确认的本机发送记录");
                }
            }
            // Repeating a claim with the same job, item and copies commits nothing new and
            // returns; any difference throws.
            try (Cursor cursor =
                    database.rawQuery(
                            "SELECT job,item,copies FROM label_paper_receipts WHERE scope=? AND id=?",
                            new String[] {scope, claim})) {
                if (cursor.moveToFirst()) {
                    if (!job.equals(cursor.getString(0))
                            || !item.equals(cursor.getString(1))
                            || copies != cursor.getInt(2)) {
                        throw new SecurityException("出纸确认不能改写");
                    }
                    database.setTransactionSuccessful();
                    return;
                }
            }
            // The counts record a running total. Example: after claims of 2 and then 4, a new
            // claim of 3 is refused, while 4 or 5 is accepted.
            try (Cursor cursor =
                    database.rawQuery(
                            "SELECT MAX(copies) FROM label_paper_receipts WHERE "
                                    + "scope=? AND job=? AND item=?",
                            new String[] {scope, job, item})) {
                if (cursor.moveToFirst()
                        && !cursor.isNull(0)
                        && copies < cursor.getInt(0)) {
                    throw new SecurityException("累计已出纸张数不能减少");
                }
            }
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("id", claim);
            values.put("job", job);
            values.put("item", item);
            values.put("copies", copies);
            database.insertOrThrow("label_paper_receipts", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Gathers every local_label_outputs row still in INTENT and finishes each as uncertain.
     */
    public synchronized void markIntentsUncertain() throws JSONException {
        // The rows are collected first, so the read cursor is closed before finishLabelOutput
        // writes to the same table.
        ArrayList<String[]> pending = new ArrayList<>();
        try (Cursor cursor =
                getReadableDatabase()
                        .rawQuery(
                                "SELECT scope,id FROM local_label_outputs WHERE state='INTENT'", null)) {
            while (cursor.moveToNext()) {
                pending.add(new String[] {cursor.getString(0), cursor.getString(1)});
            }
        }
        for (String[] entry : pending) {
            finishLabelOutput(entry[0], entry[1], "uncertain");
        }
    }

    /**
     * Records an intent to print a label before sending. It returns true when the row is new and
     * false when the same content was already recorded, and throws when the content changed.
     */
    public synchronized boolean recordLabelIntent(
            String scope,
            String job,
            String item,
            String claim,
            String hash,
            JSONObject metadata) {
        // hash must be 64 lowercase hex chars, and job, item and claim 1 to 160 chars of letters,
        // digits, underscore or hyphen.
        if (scope.isEmpty()
                || scope.length() > 2000
                || !hash.matches("[a-f0-9]{64}")
                || !job.matches("[A-Za-z0-9_-]{1,160}")
                || !item.matches("[A-Za-z0-9_-]{1,160}")
                || !claim.matches("[A-Za-z0-9_-]{1,160}")) {
            throw new SecurityException("打印发送记录无效");
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (
                    Cursor cursor =
                            database.rawQuery(
                                    "SELECT hash FROM label_intents WHERE scope=? AND job=? AND item=?",
                                    new String[] {scope, job, item})) {
                // A row for the same scope, job and item with the same hash makes the call a
                // no-op; a different hash throws so changed content is never printed under the
                // same label.
                if (cursor.moveToFirst()) {
                    if (!hash.equals(cursor.getString(0))) {
                        throw new SecurityException("同一价签内容已变化，禁止重复输出");
                    }
                    database.setTransactionSuccessful();
                    return false;
                }
            }
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("job", job);
            values.put("item", item);
            values.put("claim", claim);
            values.put("hash", hash);
            values.put("metadata", metadata.toString());
            values.put("state", "INTENT");
            // UNIQUE(scope, claim) makes this insert throw when the claim already belongs to
            // another job or item.
            database.insertOrThrow("label_intents", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Same pattern for local_label_outputs: true for a new INTENT row at revision 1, false for a
     * repeat with the same signature, an exception when the signature differs.
     */
    public synchronized boolean recordLocalLabelOutput(
            String scope, String id, String signature, JSONObject document) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (
                    Cursor cursor =
                            database.rawQuery(
                                    "SELECT signature FROM local_label_outputs WHERE scope=? AND id=?",
                                    new String[] {scope, id})) {
                // The existing row's state is not checked, so a repeat after the result was
                // recorded still returns false.
                if (cursor.moveToFirst()) {
                    if (!signature.equals(cursor.getString(0))) {
                        throw new SecurityException("同次保存的打印内容已变化，禁止重复发送");
                    }
                    database.setTransactionSuccessful();
                    return false;
                }
            }
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("id", id);
            values.put("signature", signature);
            values.put("receipt", document.toString());
            values.put("state", "INTENT");
            values.put("revision", 1);
            database.insertOrThrow("local_label_outputs", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Records the outcome of a send. Level 1 writes the state straight into outputs; other levels
     * move a local_label_outputs row from INTENT to RESULT exactly once.
     */
    public synchronized void finishLabelOutput(String scope, String id, String outcome)
            throws JSONException {
        // Level 1 accepts only SENT, UNCERTAIN or FAILED and does not check how many rows changed.
        if (schemaLevel == 1) {
            if (!Arrays.asList("SENT", "UNCERTAIN", "FAILED").contains(outcome)) {
                throw new IllegalArgumentException();
            }
            ContentValues values = new ContentValues();
            values.put("state", outcome);
            getWritableDatabase().update("outputs", values, "scope=? AND id=?", new String[] {scope, id});
            return;
        }
        // loadLocalLabelReceipt adds _local_state; removing it here yields the row's state and
        // keeps the key out of the stored receipt.
        JSONObject receipt = loadLocalLabelReceipt(scope, id);
        if (receipt == null || !"INTENT".equals(receipt.remove("_local_state"))) {
            throw new SecurityException("打印结果不能重复改写");
        }
        receipt.put("outcome", outcome);
        ContentValues values = new ContentValues();
        values.put("receipt", receipt.toString());
        values.put("state", "RESULT");
        // synced resets to 0 so unsyncedLabelOutputs returns the finished row.
        values.put("synced", 0);
        // The update is limited to rows still in INTENT and must change exactly one, so two
        // concurrent finishes cannot both succeed.
        if (getWritableDatabase()
                        .update(
                                "local_label_outputs",
                                values,
                                "scope=? AND id=? AND state='INTENT'",
                                new String[] {scope, id})
                != 1) {
            throw new SecurityException("本机打印结果未保存");
        }
    }

    /**
     * Moves a label_intents row from INTENT to RESULT with outcome and detail; a second call for
     * the same claim changes no rows and throws.
     */
    public synchronized void recordLabelResult(
            String scope, String claim, String outcome, JSONObject detail) {
        if (!Arrays.asList("accepted", "uncertain", "failed_before_send").contains(outcome)) {
            throw new SecurityException("打印结果无效");
        }
        ContentValues values = new ContentValues();
        values.put("state", "RESULT");
        values.put("outcome", outcome);
        values.put("detail", detail.toString());
        if (getWritableDatabase()
                        .update(
                                "label_intents",
                                values,
                                "scope=? AND claim=? AND state='INTENT'",
                                new String[] {scope, claim})
                != 1) {
            throw new SecurityException("打印结果不能重复改写");
        }
    }

    /**
     * Decides whether a receipt should be sent now. It returns true after marking the row SENDING,
     * and false when an earlier send exists, did not fail and retry is false.
     */
    public synchronized boolean beginOutputSend(String scope, String id, String hash, boolean retry) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            String existing = null;
            String state = null;
            try (
                    Cursor cursor =
                            database.rawQuery(
                                    "SELECT hash,state FROM outputs WHERE scope=? AND id=?",
                                    new String[] {scope, id})) {
                if (cursor.moveToFirst()) {
                    existing = cursor.getString(0);
                    state = cursor.getString(1);
                }
            }
            // The first hash sent for a scope and id is fixed; any later call with other content
            // is refused, retry or not.
            if (state != null && !hash.equals(existing)) {
                throw new SecurityException("这笔小票的内容与首次发送时不一致，请核对原交易");
            }
            // A FAILED send is always sent again; other states are sent again only with retry.
            if (state != null && !"FAILED".equals(state) && !retry) {
                database.setTransactionSuccessful();
                return false;
            }
            // The first attempt inserts with attempts 1, and each resend adds one. Example: a
            // FAILED row with 2 attempts becomes SENDING with 3.
            if (state == null) {
                database.execSQL("INSERT INTO outputs VALUES(?,?,?,'SENDING',1)", new Object[] {scope, id, hash});
            } else {
                database.execSQL(
                        "UPDATE outputs SET state='SENDING',attempts=attempts+1 WHERE scope=? AND id=?",
                        new Object[] {scope, id});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Returns the stored receipt JSON with its row state added under _local_state, or null when
     * the row is missing.
     */
    public synchronized JSONObject loadLocalLabelReceipt(String scope, String id)
            throws JSONException {
        try (
                Cursor cursor =
                        getReadableDatabase()
                                .rawQuery(
                                        "SELECT receipt,state FROM local_label_outputs "
                                                + "WHERE scope=? AND id=?",
                                        new String[] {scope, id})) {
            return cursor.moveToFirst()
                    ? new JSONObject(cursor.getString(0)).put("_local_state", cursor.getString(1))
                    : null;
        }
    }

    /**
     * Stores the save status and saved version of a label receipt, bumps its revision and marks it
     * unsynced. A missing receipt or one already confirmed is left untouched without error.
     */
    public synchronized void saveLabelState(
            String scope, String id, String state, String revision) throws JSONException {
        if (!Arrays.asList("pending", "confirmed", "failed").contains(state)) {
            throw new SecurityException("保存状态无效");
        }
        JSONObject receipt = loadLocalLabelReceipt(scope, id);
        if (receipt == null) {
            return;
        }
        receipt.remove("_local_state");
        // confirmed is final: once stored, later pending or failed calls cannot replace it.
        if ("confirmed".equals(receipt.optString("save_state"))) {
            return;
        }
        // A null revision is stored as JSON null so the key is always present.
        receipt.put("save_state", state).put("saved_version", revision == null ? JSONObject.NULL : revision);
        getWritableDatabase()
                .execSQL(
                        "UPDATE local_label_outputs SET receipt=?,revision=revision+1,synced=0 "
                                + "WHERE scope=? AND id=?",
                        new Object[] {receipt.toString(), scope, id});
    }

    /**
     * Lists finished label outputs for a scope that still need syncing, one PairingInfo per row
     * holding its id, receipt text and revision.
     */
    public synchronized ArrayList<PairingInfo> unsyncedLabelOutputs(String scope)
            throws JSONException {
        ArrayList<PairingInfo> outputs = new ArrayList<>();
        try (
                Cursor cursor =
                        getReadableDatabase()
                                .rawQuery(
                                        "SELECT id,revision,receipt FROM local_label_outputs "
                                                + "WHERE scope=? AND state='RESULT' AND synced=0",
                                        new String[] {scope})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                int revision = cursor.getInt(1);
                String receipt = cursor.getString(2);
                outputs.add(new PairingInfo(id, receipt, revision));
            }
        }
        return outputs;
    }

    /**
     * Builds a status reply by string concatenation, escaping each value with escapeJson.
     */
    public static String statusJson(String status, String receiptId) {
        return "{\"status\":\""
                + escapeJson(status)
                + "\",\"transaction_id\":\""
                + escapeJson(receiptId)
                + "\"}";
    }

    /**
     * Builds the ERROR reply that the ledger methods return in place of throwing.
     */
    public static String errorJson(String message) {
        return "{\"status\":\"ERROR\",\"message\":\"" + escapeJson(message) + "\"}";
    }

    /**
     * Keeps error text to one line of at most 180 chars; a null message becomes a fixed fallback
     * text.
     */
    public static String errorMessage(Exception error) {
        String message =
                String.valueOf(error.getMessage() == null ? "未知错误" : error.getMessage())
                        .replace('\n', ' ')
                        .replace('\r', ' ');
        return message.substring(0, Math.min(180, message.length()));
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex chars; saveSales and commitSale
     * compare and store this form.
     */
    public static String sha256Hex(String value) throws NoSuchAlgorithmException {
        byte[] hash =
                MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(hash.length * 2);
        // Formatting a byte with %02x gives two hex digits, negative bytes included, so each byte
        // yields exactly two chars.
        for (byte item : hash) {
            builder.append(String.format(Locale.ROOT, "%02x", item));
        }
        return builder.toString();
    }

    /**
     * Backslash is escaped first so the backslashes added for quotes and newlines are not doubled.
     * A null value becomes the text null.
     */
    public static String escapeJson(String value) {
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Reads the first column of the first row, or returns the default when the query yields no
     * row; every caller passes one bound argument.
     */
    public static long queryLong(
            SQLiteDatabase database, String sql, String argument, long defaultValue) {
        try (Cursor cursor = database.rawQuery(sql, new String[] {argument})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
        }
    }

    /**
     * Stores a new sale and returns COMMITTED, or checks a stored sale against the request and
     * returns EXISTS. Mismatches throw so the caller's transaction rolls back; this method never
     * begins a transaction itself.
     */
    public static String commitSale(SQLiteDatabase database, JSONObject request)
            throws NoSuchAlgorithmException, JSONException {
        String receiptId = String.valueOf(request.optString("client_receipt_id")).trim();
        if (!receiptId.matches("[A-Za-z0-9_-]{8,160}")) {
            throw new IllegalArgumentException("交易编号无效");
        }
        JSONObject payload = request.optJSONObject("payload");
        if (payload == null || !receiptId.equals(payload.optString("client_receipt_id"))) {
            throw new IllegalArgumentException("本机交易编号与销售内容不一致");
        }
        // The hash is taken over the raw request text, after checkedRawPayload confirms it parses
        // to the same content as payload.
        String canonical = checkedRawPayload(request);
        String hash = sha256Hex(canonical);
        String previousHash = findSalePayloadHash(database, receiptId);
        // Reuse of a receipt id needs the same hash, and then the same store, cashier, total and
        // stored payload text; otherwise it throws.
        if (previousHash != null) {
            if (!previousHash.equals(hash)) {
                throw new IllegalArgumentException("同一交易编号的内容不同，已阻止重复或覆盖");
            }
            try (Cursor cursor =
                    database.query(
                            "native_sales",
                            new String[] {
                                "local_json", "store_id",
                                "cashier_account_key", "total_cents", "payload_json"
                            },
                            "transaction_id=?",
                            new String[] {receiptId},
                            null,
                            null,
                            null)) {
                if (!cursor.moveToFirst()
                        || !cursor.getString(1)
                                .equals(request.optString("store_id"))
                        || !cursor.getString(2)
                                .equals(
                                        request.optString(
                                                "account_key"))
                        || cursor.getLong(3)
                                != request.optLong(
                                        "total_cents", -1)
                        || !cursor.getString(4)
                                .equals(canonical)) {
                    throw new SecurityException("原交易内容冲突");
                }
                String savedLocalJson = cursor.getString(0);
                // A stored projection must belong to the same receipt, hash to the same payload
                // and carry the same total, and six identity and payment fields must match the
                // request.
                if (!savedLocalJson.isEmpty()) {
                    JSONObject saved =
                            new JSONObject(savedLocalJson);
                    JSONObject savedPayload =
                            saved.optJSONObject("payload");
                    if (!receiptId.equals(
                                    saved.optString("client_receipt_id"))
                            || savedPayload == null
                            || !hash.equals(
                                    sha256Hex(
                                            checkedRawPayload(saved)))
                            || saved.optLong("total_cents", -1)
                                    != cursor.getLong(3)) {
                        throw new SecurityException("原交易投影业务内容冲突");
                    }
                    // Fields are compared as String.valueOf of opt, so a field missing from both
                    // sides compares as equal, since both read null.
                    for (String field :
                            new String[] {
                                "account_key",
                                "store_id",
                                "resource_id",
                                "device_id",
                                "cash_paid_cents",
                                "transfer_paid_cents"
                            }) {
                        if (!String.valueOf(saved.opt(field))
                                .equals(
                                        String.valueOf(
                                                request.opt(field)))) {
                            throw new SecurityException("原交易投影冲突");
                        }
                    }
                    return "EXISTS";
                }
                // 只允许补齐尚未有原文投影的同一张小票，禁止改写已保存交易。
                try (Cursor paymentCursor =
                        database.query(
                                "native_payments",
                                new String[] {"payment_type", "amount_cents"},
                                "transaction_id=?",
                                new String[] {receiptId},
                                null,
                                null,
                                null)) {
                    // A row without a projection is filled only when its stored cash and transfer
                    // payments add up to the request's amounts.
                    long existingCash = 0;
                    long existingTransfer = 0;
                    while (paymentCursor.moveToNext()) {
                        if ("CASH".equals(paymentCursor.getString(0))) {
                            existingCash += paymentCursor.getLong(1);
                        } else if ("TRANSFER"
                                .equals(paymentCursor.getString(0))) {
                            existingTransfer +=
                                    paymentCursor.getLong(1);
                        }
                    }
                    // A missing amount in the request counts as 0, matching insertPayment, which
                    // stores no row for 0.
                    if (existingCash
                                    != request.optLong(
                                            "cash_paid_cents",
                                            0)
                            || existingTransfer
                                    != request.optLong(
                                            "transfer_paid_cents",
                                            0)) {
                        throw new SecurityException("原付款资料冲突");
                    }
                }
                ContentValues projection = new ContentValues();
                projection.put("local_json", request.toString());
                // The local_json='' condition means only an empty projection is filled in; a
                // stored one is never overwritten.
                database.update(
                        "native_sales",
                        projection,
                        "transaction_id=? AND local_json=''",
                        new String[] {receiptId});
                return "EXISTS";
            }
        }
        // created_at from the request stamps created_at, updated_at and every child row; when it
        // is blank, the current time is used.
        String timestamp = request.optString("created_at");
        if (timestamp == null || timestamp.trim().isEmpty()) {
            timestamp = Instant.now().toString();
        } else {
            timestamp = timestamp.trim();
        }
        // The request's status sets the starting sync status: synced or acked gives ACKED,
        // review_required or rejected gives REVIEW_REQUIRED, and anything else PENDING.
        String existingSync =
                request.optString("status").trim().toLowerCase(Locale.ROOT);
        String syncStatus = "PENDING";
        if ("synced".equals(existingSync) || "acked".equals(existingSync)) {
            syncStatus = "ACKED";
        } else if ("review_required".equals(existingSync)
                || "rejected".equals(existingSync)) {
            syncStatus = "REVIEW_REQUIRED";
        }
        // A negative or missing total and a payload without an items array are both refused before
        // any row is written.
        long total = request.optLong("total_cents", -1);
        if (total < 0 || payload.optJSONArray("items") == null) {
            throw new IllegalArgumentException("本机交易缺少金额或商品明细");
        }
        ContentValues sale = new ContentValues();
        sale.put("transaction_id", receiptId);
        sale.put("payload_hash", hash);
        sale.put("payload_json", canonical);
        sale.put("local_json", request.toString());
        sale.put("store_id", request.optString("store_id"));
        sale.put("cashier_account_key", request.optString("account_key"));
        String occurredAt = payload.optString("created_at");
        if (occurredAt == null || occurredAt.trim().isEmpty()) {
            occurredAt = Instant.now().toString();
        } else {
            occurredAt = occurredAt.trim();
        }
        sale.put("occurred_at", occurredAt);
        sale.put("total_cents", total);
        sale.put("status", "LOCAL_COMMITTED");
        sale.put("sync_status", syncStatus);
        sale.put("created_at", timestamp);
        sale.put("updated_at", timestamp);
        // The sale row goes in first because each line, event, payment and outbox row refers to
        // it.
        database.insertOrThrow("native_sales", null, sale);
        JSONArray items = payload.optJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                throw new IllegalArgumentException("商品明细无效");
            }
            // 明细行号从 1 开始。
            int lineNo = index + 1;
            String barcode = item.optString("barcode");
            // Quantities are stored in thousandths with a minimum of 1. Example: 0.25 becomes 250
            // and 0 becomes 1.
            long quantity =
                    Math.max(1, Math.round(item.optDouble("quantity", 1) * 1000));
            // Prices are stored in cents and rounded, never negative. Example: unit_price 2.5
            // becomes 250 and a negative price 0.
            long unitPrice =
                    Math.max(0, Math.round(item.optDouble("unit_price", 0) * 100));
            long itemTotal =
                    Math.max(0, Math.round(item.optDouble("line_total", 0) * 100));
            ContentValues line = new ContentValues();
            line.put("line_id", receiptId + ":" + lineNo);
            line.put("transaction_id", receiptId);
            line.put("line_no", lineNo);
            line.put("barcode", barcode);
            line.put("name_snapshot", item.optString("name"));
            line.put("quantity_milli", quantity);
            line.put("unit_price_cents", unitPrice);
            line.put("line_total_cents", itemTotal);
            database.insertOrThrow("native_sale_items", null, line);
            ContentValues event = new ContentValues();
            // Each sold line gets one inventory event that subtracts its quantity; the id joins
            // the receipt id and line number, so replays collide instead of duplicating stock
            // moves.
            event.put("event_id", "inventory:" + receiptId + ":" + lineNo);
            event.put("transaction_id", receiptId);
            event.put("barcode", barcode);
            event.put("event_type", "SALE");
            event.put("quantity_delta_milli", -quantity);
            event.put("occurred_at", timestamp);
            event.put("sync_status", "PENDING");
            database.insertOrThrow("native_inventory_events", null, event);
        }
        // Cash and transfer each become at most one payment row, and amounts of zero or below are
        // skipped.
        insertPayment(database, receiptId, "CASH", request.optLong("cash_paid_cents", 0), timestamp);
        insertPayment(
                database,
                receiptId,
                "TRANSFER",
                request.optLong("transfer_paid_cents", 0),
                timestamp);
        // The outbox row carries the canonical payload and reuses the receipt id as its
        // idempotency key; the UNIQUE columns allow one row per sale.
        ContentValues outbox = new ContentValues();
        outbox.put("outbox_id", "outbox:sale:" + receiptId);
        outbox.put("transaction_id", receiptId);
        outbox.put("idempotency_key", receiptId);
        outbox.put("payload_json", canonical);
        outbox.put("status", syncStatus);
        outbox.put("created_at", timestamp);
        outbox.put("updated_at", timestamp);
        database.insertOrThrow("native_sync_outbox", null, outbox);
        return "COMMITTED";
    }

    /**
     * Writes one payment row per type for a sale, skipping zero or negative amounts.
     */
    public static void insertPayment(
            SQLiteDatabase database,
            String receiptId,
            String paymentType,
            long amount,
            String timestamp) {
        if (amount <= 0) {
            return;
        }
        ContentValues payment = new ContentValues();
        // The payment id joins receipt id and type, so a second CASH row for the same sale would
        // fail the primary key.
        payment.put("payment_id", "payment:" + receiptId + ":" + paymentType);
        payment.put("transaction_id", receiptId);
        payment.put("payment_type", paymentType);
        payment.put("amount_cents", amount);
        payment.put("status", "LOCAL_COMMITTED");
        payment.put("created_at", timestamp);
        database.insertOrThrow("native_payments", null, payment);
    }

    /**
     * Returns the stored payload hash for a receipt id, or null when no sale exists; callers use
     * null as the test for a new sale.
     */
    public static String findSalePayloadHash(SQLiteDatabase database, String transactionId) {
        try (Cursor cursor =
                database.query(
                        "native_sales",
                        new String[] {"payload_hash"},
                        "transaction_id=?",
                        new String[] {transactionId},
                        null,
                        null,
                        null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Returns the request's payload_raw text, or the payload's own serialisation when payload_raw
     * is absent, after checking it describes the same object as payload.
     */
    public static String checkedRawPayload(JSONObject request) throws JSONException {
        JSONObject payload = request.getJSONObject("payload");
        String raw = request.optString("payload_raw", payload.toString());
        // The raw text is parsed and serialised again and compared with payload serialised the
        // same way, so only differences in formatting survive into the hashed bytes.
        if (!new JSONObject(raw).toString().equals(payload.toString())) {
            throw new SecurityException("原请求字节与交易内容不一致");
        }
        return raw;
    }

    /**
     * Maps column name to declared type, not-null flag and primary-key position, plus the default
     * value for native_scope only. Columns newer than the given version are left out.
     */
    public static HashMap<String, String> tableColumns(
            SQLiteDatabase database, String table, int version) {
        HashMap<String, String> columns = new HashMap<>();
        try (
                Cursor cursor =
                        database.rawQuery(
                                "PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // local_json joined at version 2 and native_scope at version 3. Passing
                // LEGACY_VERSION keeps every column, as onConfigure does for the live file.
                if ((version < 2 && "local_json".equals(name))
                        || (version < 3 && "native_scope".equals(name))) {
                    continue;
                }
                // Example: native_scope declared TEXT NOT NULL DEFAULT '' becomes "TEXT:1:0:''",
                // so a changed default also fails the comparison.
                columns.put(
                        name,
                        cursor.getString(2).toUpperCase(Locale.ROOT)
                                + ":"
                                + cursor.getInt(3)
                                + ":"
                                + cursor.getInt(5)
                                + ("native_scope".equals(name)
                                        ? ":" + cursor.getString(4)
                                        : ""));
            }
        }
        return columns;
    }

    /**
     * Describes each index on a table as uniqueness, origin and partial flag followed by its
     * column names in index order, without the index name.
     */
    public static HashSet<String> indexSignatures(
            SQLiteDatabase database, String table) {
        HashSet<String> indexes = new HashSet<>();
        try (
                Cursor cursor =
                        database.rawQuery("PRAGMA index_list(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                String indexName = cursor.getString(1);
                StringBuilder signature =
                        new StringBuilder()
                                .append(cursor.getInt(2)).append(':')
                                .append(cursor.getString(3)).append(':')
                                .append(cursor.getInt(4));
                try (
                        Cursor columns =
                                database.rawQuery(
                                        "PRAGMA index_info('"
                                                + indexName.replace("'", "''")
                                                + "')",
                                        null)) {
                    while (columns.moveToNext()) {
                        signature.append(':').append(columns.getString(2));
                    }
                }
                indexes.add(signature.toString());
            }
        }
        return indexes;
    }

    /**
     * Describes each foreign key as referenced table, from column, to column and update and delete
     * actions.
     */
    public static HashSet<String> foreignKeySignatures(
            SQLiteDatabase database, String table) {
        HashSet<String> relations = new HashSet<>();
        try (
                Cursor cursor =
                        database.rawQuery("PRAGMA foreign_key_list(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                relations.add(
                        cursor.getString(2) + ':'
                                + cursor.getString(3) + ':'
                                + cursor.getString(4) + ':'
                                + cursor.getString(5) + ':'
                                + cursor.getString(6));
            }
        }
        return relations;
    }
}
