/*
 * Checks select with bound parameters into tables and fetchers, put with commit on close, and
 * format, which expands %s into bound values. Each test starts from apple at 1.5, pear at 2.5 and
 * plum with a NULL price.
 */
package sbt.datapipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sbt.datapipe.fetchers.FetchAsLabeledTable;
import sbt.datapipe.fetchers.FetchAsTable;

public class SelectPutTest {

    @BeforeEach
    public void rows() throws Exception {
        new DataPipe().create().fromClassPath("standin-schema.sql")
                .put("insert into dp_item (id, name, price) values (?, ?, ?)")
                .param(1).param("apple").param(1.5f).batch()
                .param(2).param("pear").param(2.5f).batch()
                .param(3).param("plum").param(null).execute().close();
    }

    @Test
    public void putsRowsAndCommitsOnClose() throws Exception {
        DataPipe pipe = new DataPipe();
        // executeUpdate runs the update, but another pipe still sees plum until close commits it.
        pipe.put("update dp_item set name = ? where id = ?").param("fig").param(3).executeUpdate();
        assertEquals("plum", new DataPipe().select("select name from dp_item where id = 3").close().get(1, 1));
        pipe.close();
        assertEquals("fig", new DataPipe().select("select name from dp_item where id = 3").close().get(1, 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void selectsWithParamsIntoFetchersAndTables() throws Exception {
        String sql = "select id, name from dp_item where id >= ? and name <> ? order by id";
        // id >= 2 and name <> plum leave only pear.
        Table<Integer, String, Object> labeled = (Table<Integer, String, Object>) new DataPipe()
                .select(sql).param(2).param("plum").close(new FetchAsLabeledTable());
        assertEquals("pear", labeled.get(1, "name"));
        assertEquals(1, labeled.rowKeySet().size());

        // params binds a list in order: id >= 1 and name <> pear leave apple and plum, so row 2
        // column 1 is id 3.
        Table<Integer, Integer, Object> table = new DataPipe()
                .select(sql).params(new LinkedList<Object>(Arrays.asList(1, "pear"))).close();
        assertEquals(new BigDecimal(3), table.get(2, 1));
        // param(null) binds SQL NULL, which is not distinct from plum's NULL price.
        assertEquals("plum", new DataPipe().select("select name from dp_item where price is not distinct from ?")
                .param(null).close().get(1, 1));

        DataPipe pipe = new DataPipe();
        FetchAsTable f = new FetchAsTable();
        Table<Integer, Integer, Object> t = HashBasedTable.create();
        // fetch fills a Fetchable or a plain Table on an open pipe; both are read only after
        // close.
        pipe.select(sql).param(1).param("apple").fetch(f);
        pipe.select(sql).param(3).param("pear").fetch(t);
        pipe.close();
        assertEquals("pear", ((Table<Integer, Integer, Object>) f.getResult()).get(1, 2));
        assertEquals("plum", t.get(1, 2));
    }

    @Test
    public void formatBindsArgumentsWherePercentStood() throws Exception {
        // format's values are bound at %s, ahead of param(1) in the statement though added after
        // it: name <> apple, id in (1,2,3) and price > 1 leave only pear.
        Table<Integer, Integer, Object> t = new DataPipe()
                .select("select name from dp_item where name <> ? and id in (%s) and price > ? order by id")
                .param("apple").param(1).format(new Object[]{1, 2, 3}).close();
        assertEquals(1, t.size());
        assertEquals("pear", t.get(1, 1));
    }

    @Test
    public void closeOnFailingQueryThrowsDatabaseErrorAndClosesPipe() throws Exception {
        DataPipe pipe = new DataPipe();
        // close rethrows the driver's SQLException unwrapped and still closes the connection.
        assertThrows(SQLException.class, pipe.select("selec bad")::close);
        assertTrue(pipe.c.isClosed());
    }
}
