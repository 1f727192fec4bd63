/*
 * Contract for a value consumer that reports a numeric type code and subtype name.
 */
package sbt.datapipe.readers;

public interface Reader {
    public void read(Object o);
    public int type();
    public String subtype();
}
