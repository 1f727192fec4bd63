/*
 * Checks DataPipe.call against the schema's procedures and functions, with parameters bound by
 * name. Each test starts from two rows. Results are read back as text rows, or through OutParam,
 * InOutParam and fetchers that the call fills, and those are checked only after close.
 */
package sbt.datapipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sbt.datapipe.fetchers.FetchAsLabeledTable;
import sbt.datapipe.fetchers.FetchAsStringLabeledTable;
import sbt.datapipe.params.InOutParam;
import sbt.datapipe.params.OutParam;

public class CallTest {

    @BeforeEach
    public void rows() throws Exception {
        // Rebuilds the schema, then puts two rows in one batch: id 1 apple with qty 10, and id 2
        // pear with price 2.5 and a NULL qty.
        new DataPipe().create().fromClassPath("standin-schema.sql")
                .put("insert into dp_item (id, name, price, qty) values (?, ?, ?, ?)")
                .param(1).param("apple").param(1.5f).param(10).batch()
                .param(2).param("pear").param(2.5f).param(null).execute().close();
    }

    /**
     * Reads one row as text keyed by lowercase label. The first row has key 1, and an id with no
     * row gives an empty table.
     */
    private static Table<Integer, String, String> item(int id) throws Exception {
        FetchAsStringLabeledTable f = new FetchAsStringLabeledTable();
        new DataPipe().select("select * from dp_item where id = ?").param(id).close(f);
        @SuppressWarnings("unchecked")
        Table<Integer, String, String> t = (Table<Integer, String, String>) f.getResult();
        return t;
    }

    @Test
    public void callsProcedureWithEveryKindOfInParam() throws Exception {
        Timestamp ts = Timestamp.valueOf("2026-01-02 03:04:05");
        // Each value is one binding case (Timestamp, Integer, String, BigDecimal, Boolean, Long,
        // Float), and the names may come in any order.
        new DataPipe().call("dp_add_item").param("p_created", ts).param("p_id", 7).param("p_name", "kiwi")
                .param("p_price", new BigDecimal("0.75")).param("p_flag", true).param("p_qty", 5L)
                .param("p_weight", 0.5f).result().close();
        Table<Integer, String, String> t = item(7);
        assertEquals("kiwi", t.get(1, "name"));
        assertEquals("0.75", t.get(1, "price"));
        assertEquals("t", t.get(1, "flag"));
        assertEquals("5", t.get(1, "qty"));
        assertEquals("0.5", t.get(1, "weight"));
        assertEquals("2026-01-02 03:04:05", t.get(1, "created"));

        // A BigDecimal id, a null name that reads back as an empty string, and a java.util.Date
        // that keeps the time to the second.
        new DataPipe().call("dp_add_item").param("p_id", new BigDecimal(8)).param("p_name", null)
                .param("p_created", new Date(ts.getTime())).result().close();
        t = item(8);
        assertEquals("", t.get(1, "name"));
        assertEquals("2026-01-02 03:04:05", t.get(1, "created"));
    }

    @Test
    public void unknownParamTypeIsRecorded() throws Exception {
        // throwError(false) keeps the failure in lastErrorObj instead of throwing on close;
        // StringBuilder is no supported type, and the missing row 9 shows nothing ran.
        DataPipe pipe = new DataPipe().throwError(false);
        pipe.call("dp_add_item").param("p_id", new StringBuilder("9")).result().close();
        assertTrue(pipe.lastErrorObj instanceof IllegalArgumentException);
        assertTrue(item(9).isEmpty());
    }

    @Test
    public void functionReturnsValueOfEachKind() throws Exception {
        DataPipe pipe = new DataPipe();
        // The initial value picks the Java type each result is read as, so dp_total comes back as
        // Integer 4, BigDecimal 4.0 and Long 4.
        OutParam name = new OutParam("");
        OutParam has = new OutParam(false);
        OutParam asInteger = new OutParam(0);
        OutParam asDecimal = new OutParam(BigDecimal.ZERO);
        OutParam asLong = new OutParam(0L);
        pipe.call("dp_item_name").param("p_id", 2).result(name);
        pipe.call("dp_has_item").param("p_id", 1).result(has);
        pipe.call("dp_total").result(asInteger);
        pipe.call("dp_total").result(asDecimal);
        pipe.call("dp_total").result(asLong);
        pipe.close();
        assertEquals("pear", name.value);
        assertEquals(true, has.value);
        assertEquals(4, asInteger.value);
        assertEquals(new BigDecimal("4.0"), asDecimal.value);
        assertEquals(4L, asLong.value);
    }

    @Test
    public void outAndInOutParams() throws Exception {
        OutParam price = new OutParam(BigDecimal.ZERO);
        // qty goes in as 5 and row 1 holds 10, so 15 comes back; id 3 has no row, and the test
        // expects 0 rather than the 5 passed in.
        InOutParam qty = new InOutParam(5L);
        InOutParam none = new InOutParam(5L);
        new DataPipe().call("dp_item_price").param("p_id", 2).param("p_price", price).result()
                .call("dp_add_qty").param("p_id", 1).param("p_qty", qty).result()
                .call("dp_add_qty").param("p_id", 3).param("p_qty", none).result().close();
        assertEquals(new BigDecimal("2.5"), price.value);
        assertEquals(Long.valueOf(15), qty.value);
        assertEquals(Long.valueOf(0), none.value);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cursorResults() throws Exception {
        FetchAsLabeledTable returned = new FetchAsLabeledTable();
        FetchAsLabeledTable out = new FetchAsLabeledTable();
        // A returned cursor goes to the fetcher given to result(), and a cursor OUT parameter goes
        // to the fetcher given as its value; p_min 2 leaves only pear.
        new DataPipe().call("dp_items").param("p_min", 2).result(returned)
                .call("dp_items_out").param("p_min", 0).param("p_items", out).result().close();
        assertEquals("pear", ((Table<Integer, String, Object>) returned.getResult()).get(1, "name"));
        assertEquals(2, ((Table<Integer, String, Object>) out.getResult()).rowKeySet().size());

        // A call ended by close() with no fetcher returns its cursor as a table keyed by row and
        // column number: column 2 name, column 3 price.
        Table<Integer, Integer, Object> t = new DataPipe().call("dp_items").close();
        assertEquals("apple", t.get(1, 2));
        assertEquals(new BigDecimal("2.5"), t.get(2, 3));
    }
}
