/*
 * Reads a two-column result into a map from first-column text to second-column text; any further
 * columns are ignored.
 */
package sbt.datapipe.fetchers;

import java.math.BigDecimal;
import java.util.HashMap;

public class FetchAsHashMap extends AbstractFetchAs {

	HashMap<String,String> map;
	String key;

	public FetchAsHashMap() {
		map = new HashMap<String, String>();
		key=null;
	}

	@Override
	public void put(Integer row, Integer col, String name) {
		// Column 1 sets the key for the rest of the row, so a NULL first cell stores that row's
		// value under the null key.
		if (col==1) key = null;
	}

	@Override
	public void put(Integer row, Integer col, String name,
			String value) {
		if (col==1) key = value;
		else if (col==2) map.put(key, value);
	}

	@Override
	public void put(Integer row, Integer col, String name,
			BigDecimal value) {
		if (col==1) key = value.toPlainString();
		else if (col==2) map.put(key, value.toPlainString());
	}

	@Override
	public Object result() {
		return map;
	}
}
