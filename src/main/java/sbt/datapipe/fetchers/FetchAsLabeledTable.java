/*
 * Collects rows into a table keyed by row number and lower-case column label, keeping numbers as
 * BigDecimal and timestamps and other values as text.
 */
package sbt.datapipe.fetchers;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;

public class FetchAsLabeledTable extends AbstractFetchAs {
	Table<Integer, String, Object> table;

	public FetchAsLabeledTable() {
		table = HashBasedTable.create();
	}

	@Override
	public void put(Integer row, Integer col, String name) {
		// Guava tables reject null values, so NULL cells are stored as empty strings.
		table.put(row, name, new String());		
	}

	@Override
	public void put(Integer row, Integer col,String name, String value) {
		table.put(row, name, value);		
	}

	@Override
	public void put(Integer row, Integer col, String name,
			BigDecimal value) {
		table.put(row, name, value);		
	}

	@Override
	public Object result() {		
		return table;
	}
	

}
