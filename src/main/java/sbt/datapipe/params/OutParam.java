/*
 * Mutable holder for any single Object, replaceable through its public field.
 */
package sbt.datapipe.params;

public class OutParam {
    public Object value;

    public OutParam(Object x) {
        value = x;
    }
}
