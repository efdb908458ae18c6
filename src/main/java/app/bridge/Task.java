/*
 * Single-method callback interface whose execute takes no arguments and returns nothing.
 */
package app.bridge;

public interface Task {
    void execute();
}
