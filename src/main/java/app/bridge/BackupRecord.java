/*
 * Plain mutable holder pairing a source and target file and key with an entry set and metadata.
 */
package app.bridge;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

public final class BackupRecord {
    public File sourceFile;
    public File targetFile;
    public Set entries;
    public JSONObject metadata;

    public String sourceKey;
    public String targetKey;
}
