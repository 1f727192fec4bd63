/*
 * Takes one pipe through the schema script, a two-row batch insert, a select into a labeled table
 * and two function calls, printing each result, and closes it once at the end.
 */
package sbt.datapipe.example;

import java.math.BigDecimal;

import sbt.datapipe.DataPipe;
import sbt.datapipe.fetchers.FetchAsLabeledTable;
import sbt.datapipe.fetchers.FetchAsSystem_out;
import sbt.datapipe.params.OutParam;

/**
 * What a caller writes: a pipe from datapipe.properties, a script, two rows put, selected back,
 * a function's value and a function's cursor.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        DataPipe pipe = new DataPipe();
        pipe.create().fromClassPath("standin-schema.sql");
        pipe.put("insert into dp_item (id, name, price) values (?, ?, ?)")
                .param(1).param("apple").param(1.25f).batch()
                .param(2).param("pear").param(2.5f).execute();

        FetchAsLabeledTable rows = new FetchAsLabeledTable();
        pipe.select("select id, name, price from dp_item order by id").fetch(rows);
        System.out.println("Rows: " + rows.getResult());

        // Starting at BigDecimal.ZERO makes dp_total's value come back as a BigDecimal.
        OutParam total = new OutParam(BigDecimal.ZERO);
        pipe.call("dp_total").result(total);
        System.out.println("dp_total: " + total.value);

        System.out.println("dp_items(p_min => 2):");
        // FetchAsSystem_out prints each cell of the cursor in Row, Col, Id, Value form.
        pipe.call("dp_items").param("p_min", 2).result(new FetchAsSystem_out());
        pipe.close();
    }
}
