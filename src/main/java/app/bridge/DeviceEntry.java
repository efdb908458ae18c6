/*
 * An immutable record of one printer for the device list. SessionGuard.putItem merges a new
 * sighting with an older entry at the same address by building a fresh DeviceEntry, not by
 * changing one.
 */
package app.bridge;

/** One printer found by a scan or in the bonded list. */
public final class DeviceEntry {
    /** The id PrinterBinding registered the device under, not the MAC address. */
    public final String address;
    /**
     * A merge replaces this with the newest sighting's value.
     */
    public final String name;
    /** The last four hex digits of the MAC address. */
    public final String tail;
    /** "classic" or "ble". */
    public final String type;
    public final boolean bonded;
    /** Seen live by discovery or a BLE scan, not only in the bonded list. */
    public final boolean discovered;

    public DeviceEntry(String address, String name, String tail, String type, boolean bonded, boolean discovered) {
        this.address = address;
        this.name = name;
        this.tail = tail;
        this.type = type;
        this.bonded = bonded;
        this.discovered = discovered;
    }
}
