/*
 * Collects rows into a table keyed by row number and column position, both from 1, keeping numbers
 * as BigDecimal, other values as text and NULL cells as empty strings.
 */
package sbt.datapipe.fetchers;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;

public class FetchAsTable extends AbstractFetchAs {
	Table<Integer, Integer, Object> table;

	public FetchAsTable() {
		table = HashBasedTable.create();
	}

	@Override
	public void put(Integer row, Integer col, String name) {
		table.put(row, col, new String());		
	}

	@Override
	public void put(Integer row, Integer col,String name, String value) {
		table.put(row, col, value);		
	}

	@Override
	public void put(Integer row, Integer col, String name,
			BigDecimal value) {
		table.put(row, col, value);		
	}

	@Override
	public Object result() {		
		return table;
	}
	

}
