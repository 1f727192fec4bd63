/*
 * Collects rows into a table keyed by row number and upper-cased column label, keeping numbers as
 * BigDecimal, other values as text and NULL cells as empty strings; with headers on, row 0 holds
 * the labels.
 */
package sbt.datapipe.fetchers;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;

public class FetchAsUpperLabeledTable extends AbstractFetchAs {
	Table<Integer, String, Object> table;

	public FetchAsUpperLabeledTable() {
		table = HashBasedTable.create();
	}

	@Override
	public void put(Integer row, Integer col, String name) {
		table.put(row, name.toUpperCase(), new String());		
	}

	@Override
	public void put(Integer row, Integer col,String name, String value) {
		table.put(row, name.toUpperCase(), value);		
	}

	@Override
	public void put(Integer row, Integer col, String name,
			BigDecimal value) {
		table.put(row, name.toUpperCase(), value);		
	}

	@Override
	public Object result() {		
		return table;
	}
	

}
