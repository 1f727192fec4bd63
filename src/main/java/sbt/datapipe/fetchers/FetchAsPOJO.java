/*
 * Turns fetched rows into instances of a target class by reflection. The constructor indexes the
 * class's declared fields by lower-case name. Each put keeps only cells whose lower-case column
 * label matches one of those fields, grouped by row in a table. result() creates one instance per
 * row with the no-argument constructor, converts each cell to its field's type and sets it, or
 * returns null when no cells were kept.
 */
package sbt.datapipe.fetchers;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FetchAsPOJO extends AbstractFetchAs{
	private final static Logger logger = Logger.getLogger(FetchAsPOJO.class);
	
	protected HashMap<String, Field> fields;	
	protected Class<?> _class;
	protected Table<Integer, String, Object> table;

	public FetchAsPOJO(Class<?> targetClass) {		
		Field[] f = targetClass.getDeclaredFields();
		fields = new HashMap<String,Field>(f.length);
		for (int i = 0; i < f.length; i++) {
			fields.put(f[i].getName().toLowerCase(),f[i]);			
		}
		_class = targetClass;
		table = HashBasedTable.create();
		
	}

    /**
     * Converts a fetched value (String or BigDecimal) to the given field type
     */
	protected Object convert_types(Object value, Class<?> to) {
		// For Integer fields a String is parsed and a BigDecimal truncated; for String fields a
		// BigDecimal gives its integer part as text, so 12.7 becomes "12". Other target types
		// receive the value unchanged.
		if (value.getClass().equals(String.class)){
			// A NULL cell arrives as an empty string and gives a null Integer.
			if (to.equals(Integer.class))
				return ((String)value).isEmpty() ? null : Integer.parseInt((String)value);
			else
				return value;
		}else if (value.getClass().equals(BigDecimal.class)) {
			if (to.equals(Integer.class))
				return ((BigDecimal)value).intValue();
			else if (to.equals(String.class))
				return String.valueOf(((BigDecimal)value).intValue());
			else
				return value;
		}else{
			return null;
		}
	}

	@Override
	public Object result() {
		if (table.isEmpty()) {
			return null;
		}
		List<Object> rList = new ArrayList<Object>();
		Iterator<Map<String, Object>> itr = table.rowMap().values().iterator();
		while (itr.hasNext()) {
			Map<String, Object> curr = itr.next(); 
			Object current;
			try {
				current = _class.newInstance();
				for(String key: curr.keySet()){
					if(fields.containsKey(key)){
						// If instantiation or Field.set throws, for example on an inaccessible
						// field, the error is logged and that whole row is left out of the list.
						fields.get(key).set(current, convert_types(curr.get(key),fields.get(key).getType()));
					}
				}
				rList.add(current);	
			} catch (Exception e) {
                logger.error(e.getMessage(), e);
			}
		}		
		return rList;
	}

	@Override
	public void put(Integer row, Integer col, String name) {
		// A NULL cell is stored as "" because the Guava table does not accept null values.
		put(row, name,"");		
	}

	@Override
	public void put(Integer row, Integer col, String name, String value) {
		put(row, name, value);		
	}

	@Override
	public void put(Integer row, Integer col, String name, BigDecimal value) {
		put(row,name,value);
	}

	protected void put(Integer row, String name, Object value) {		
		if (fields.containsKey(name)) 
				table.put(row, name, value);
		
	}
	

}
