/*
 * Contract for reading a ResultSet: fetch consumes it, and getResult returns what was built.
 */
package sbt.datapipe.fetchers;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface Fetchable {
	
	public abstract Object fetch(ResultSet rs) throws SQLException;

	public abstract Object getResult();

}
