/*
 * Two-constant enum distinguishing an inbound direction from an outbound one.
 */
package sbt.datapipe.params;

public enum InOut {
    IN, OUT
}
