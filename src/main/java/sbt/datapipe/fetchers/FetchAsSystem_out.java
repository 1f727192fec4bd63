/*
 * Prints each fetched cell to standard output with its row, column, lower-case label and value,
 * showing NULL cells as <NULL>. Nothing is collected, so result() returns null.
 */
package sbt.datapipe.fetchers;

import java.math.BigDecimal;

public class FetchAsSystem_out extends AbstractFetchAs {



	@Override
	public void put(Integer row, Integer col, String name) {
		System.out.println("Row: "+row+ " Col: "+col+" Id:" +name+" Value: <NULL>");		
	}

	@Override
	public void put(Integer row, Integer col,String name, String value) {
		System.out.println("Row: "+row+ " Col: "+col+" Id:" +name+" Value: " + "<" + value + ">");
	}

	@Override
	public void put(Integer row, Integer col, String name,
			BigDecimal value) {
		System.out.println("Row: "+row+ " Col: "+col+" Id:" +name+" Value: " + "<" + value + ">");
	}

	@Override
	public Object result() {		
		return null;
	}
	

}
