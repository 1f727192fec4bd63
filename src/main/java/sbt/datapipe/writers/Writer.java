/*
 * Empty marker interface with no methods, for writer types to implement.
 */
package sbt.datapipe.writers;

public interface Writer {
}
