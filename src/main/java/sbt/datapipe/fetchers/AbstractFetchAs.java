package sbt.datapipe.fetchers;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

/**
 * Abstract Fetchable class. Provides default way to get data.
 */
public abstract class  AbstractFetchAs implements Fetchable{
	public Boolean withHeaders  = false;

	/*
	  This is very simple case of fetch()
	  The idea is to put data into four-method object called with all data in some unified way.
	 */
	@Override
	public Object fetch(ResultSet rs) throws SQLException {
		// Data rows are numbered from 1; row 0 holds headers when withHeaders is set.
		Integer row = 1;
		ResultSetMetaData rsmt = rs.getMetaData();
		int colCount = rsmt.getColumnCount();
		if (withHeaders)
			for (int i = 1; i <= colCount; i++) {
				// Header cells use the lowercased label as name and the original label as value.
				put(0,i, rsmt.getColumnLabel(i).toLowerCase(), rsmt.getColumnLabel(i));
			}
		
		while (rs.next()) {
			for (int i = 1; i <= colCount; i++) {
				String name = rsmt.getColumnLabel(i).toLowerCase();
				
				// NULL is detected via getString, so a SQL NULL of any column type reaches the
				// three-argument put.
				String stringValue = rs.getString(i);
				if (stringValue==null) {
					put(row,i,name);
				}else
				switch (rsmt.getColumnType(i)) 
				  {
				    case Types.LONGVARCHAR:
				    		 put(row,i,name,stringValue);
				        break;
				    case Types.NUMERIC:
				    	put(row,i,name,rs.getBigDecimal(i));
				    	break;
					case Types.TIMESTAMP:
						// Timestamps go through the overload below, so subclasses receive
						// yyyy-MM-dd HH:mm:ss text, not a Timestamp.
						put(row,i,name,rs.getTimestamp(i));
						break;
				    default:
						put(row,i,name,stringValue);						
				  }// switch
			} // for columns
			row++;
			
		}// while rows
		return result();
	}

	protected void put(Integer row, int i, String columnName, Timestamp timestamp) {
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		put(row, i, columnName, dateTimeFormat.format(timestamp));
	}

	@Override
	public Object getResult(){
		return result();
	}


	public abstract Object result();

	public abstract void put(Integer row,Integer col, String name);

	public abstract void put(Integer row, Integer col, String name, String value);

	public abstract void put(Integer row, Integer col, String name, BigDecimal value);
}
