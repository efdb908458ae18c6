/*
 * An immutable holder, except that the byte array is kept by reference, so later changes the
 * caller makes to data are seen through this object.
 */
package app.bridge;

/** A write channel opened for one label page: the printer, its connect generation and the page bytes. */
public final class LinkInfo {
    public final BluetoothPrinter printer;
    public final long generation;
    public final String contentSha256;
    public final byte[] data;

    public LinkInfo(BluetoothPrinter printer, long generation, String contentSha256, byte[] data) {
        this.printer = printer;
        this.generation = generation;
        this.contentSha256 = contentSha256;
        this.data = data;
    }
}
