/*
 * Collects rows as attribute arrays, then prepare turns each into an Oracle STRUCT of the object
 * type and fetches the array type's descriptor, leaving both in public fields for the caller.
 */
package sbt.datapipe.writers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class ArrayWriter {
    public String arratype, objtype;
    public ArrayDescriptor desc;
    public Object[] array;
    public ArrayList<Object[]> in_values=new ArrayList<Object[]>();
    
    public ArrayWriter(String TypeOfArray, String TypeOfObj) {
        arratype=TypeOfArray;
        objtype=TypeOfObj;
    }

    public void put(Object[] o) {
        in_values.add(o);
    }

    /** Replaces all collected rows with the given list. */
    public void put(ArrayList<Object[]> o) {
        in_values=o;
    }
    
    public void prepare(Connection c) throws SQLException {
        // Sized at call time; rows put later need another prepare.
        array = new Object[in_values.size()];
        desc = ArrayDescriptor.createDescriptor(arratype, c);
        StructDescriptor typeDesc =
                StructDescriptor.createDescriptor(objtype, c);
        
        for (int j=0; j<in_values.size(); j++) {
            // Row values map to the object type's attributes by position.
            array[j]=new STRUCT(typeDesc,c,in_values.get(j));
        }
    }
}
