package sbt.datapipe.readers;

import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.sql.STRUCT;

public class StructReader implements Reader{
    protected String subt;
    
    public StructReader(String s) {subt=s;}

    /** Prints the first three attributes of a STRUCT value to stdout. */
    public void read(Object o) {
        System.out.println("Read");
        // A null input only prints this message, because instanceof is false for null.
        if (o==null) System.out.println("Read NULL");
        
        // Any non-STRUCT input prints only "Read" and is otherwise ignored.
        if (o instanceof STRUCT) {
            System.out.println("STRUCT");
            try {
                Object[] x = ((STRUCT) o).getAttributes();
                // A type with fewer than three attributes prints only those it has.
                for (int i = 0; i < Math.min(3, x.length); i++)
                    System.out.println("<>"+x[i]);
                
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public int type() {
        return OracleTypes.STRUCT;
    }

    public String subtype() {
        return subt;
    }

}
