/*
 * Callback receiving a character stream; implementations may throw SQLException while consuming
 * it.
 */
package sbt.datapipe.readers;

import java.sql.SQLException;

public interface CLOBReader {
    public void read(java.io.Reader r) throws SQLException;
}
