/*
 * Collects each fetched row as a map keyed by upper-cased column label and maps it onto a new
 * instance of the target class with one shared Dozer mapper. It returns the list of beans, or null
 * when no rows were fetched.
 */
package sbt.datapipe.fetchers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dozer.DozerBeanMapper;

public class FetchAsBean extends  FetchAsPOJO{
	private static DozerBeanMapper mapper = new DozerBeanMapper();

	public FetchAsBean(Class<?> targetClass) {
		super(targetClass);
		
	}

	@Override
	protected void put(Integer row, String name, Object value) {
		// Overrides the filtering put of FetchAsPOJO, so every column is stored, not only those
		// matching a declared field.
		table.put(row, name.toUpperCase(), value);
	}

	/**
	 * Maps each fetched row onto a new instance of the target class
	 */
	@Override
	public Object result() {
		if (table.isEmpty()) {
			return null;
		}
		List<Object> rList = new ArrayList<Object>();
		Iterator<Map<String, Object>> itr = table.rowMap().values().iterator();
		while (itr.hasNext()) {
			Map<String, Object> curr = itr.next(); 					
			HashMap<String, Object> hash = new HashMap<String, Object>(curr);			
			try {
				rList.add(mapper.map(hash, _class));
			} catch (Exception e) {
				// A row that fails to map is left out, and the other rows are still returned.
				e.printStackTrace();
			}
		}		
		return rList;
	}

}
