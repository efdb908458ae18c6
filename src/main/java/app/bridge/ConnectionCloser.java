/*
 * Declares a single no-argument close operation for implementers to provide.
 */
package app.bridge;

public interface ConnectionCloser {
    void close();
}
