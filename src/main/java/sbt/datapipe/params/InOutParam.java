/*
 * Mutable holder for one Long, replaceable through its public field.
 */
package sbt.datapipe.params;

public class InOutParam {
    public Long value;

    public InOutParam(Long x) {
        value = x;
    }
}
