/*
 * Declares a single finish hook for objects needing explicit completion.
 */
package sbt.datapipe.helpers;

public interface Closeable {
    public void finish();
}
