/*
 * Collects rows as text in a table keyed by row number and lower-case column label. Numbers go
 * through toPlainString, so 1E+3 becomes "1000", and NULL cells become empty strings.
 */
package sbt.datapipe.fetchers;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;

public class FetchAsStringLabeledTable extends AbstractFetchAs {
	Table<Integer, String, String> table;

	public FetchAsStringLabeledTable() {
		table = HashBasedTable.create();
	}

	@Override
	public void put(Integer row, Integer col, String name) {
		table.put(row, name, new String());		
	}

	@Override
	public void put(Integer row, Integer col,String name, String value) {
		table.put(row, name, value);		
	}

	@Override
	public void put(Integer row, Integer col, String name,
			BigDecimal value) {
		table.put(row, name, value.toPlainString());		
	}

	@Override
	public Object result() {		
		return table;
	}
	

}
