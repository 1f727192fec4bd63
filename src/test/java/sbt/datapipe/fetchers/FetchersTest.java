/*
 * Checks each fetcher against one query over two rows. The first is apple, with a price and a
 * timestamp that has fractional seconds; in the second, name, price and created are NULL. The
 * quoted alias "Name" keeps its capital, which shows how each fetcher treats the case of labels.
 */
package sbt.datapipe.fetchers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.collect.Table;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sbt.datapipe.DataPipe;

public class FetchersTest {
    private static final String SQL = "select id, name as \"Name\", price, created from dp_item order by id";

    /**
     * FetchAsPOJO fills these public fields from the columns of the same label; price is read into
     * a String even though the column is numeric.
     */
    public static class Item {
        public Integer id;
        public String name;
        public String price;
    }

    /** FetchAsBean hands Dozer the uppercased labels, so the properties are named in capitals. */
    public static class Bean {
        private BigDecimal id;
        private String name;
        public BigDecimal getID() { return id; }
        public void setID(BigDecimal id) { this.id = id; }
        public String getNAME() { return name; }
        public void setNAME(String name) { this.name = name; }
    }

    @BeforeEach
    public void rows() throws Exception {
        new DataPipe().create().fromClassPath("standin-schema.sql")
                .create().execute("insert into dp_item (id, name, price, created) values "
                        + "(1, 'apple', 12.7, timestamp '2026-03-04 05:06:07.89'), (2, null, null, null)").close();
    }

    private static Object fetch(Fetchable f) throws Exception {
        return new DataPipe().select(SQL).close(f);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tablesByNumberAndLabel() throws Exception {
        FetchAsTable byNumber = new FetchAsTable();
        // withHeaders puts the labels, as written, in row 0, so data starts at row 1.
        byNumber.withHeaders = true;
        Table<Integer, Integer, Object> t = (Table<Integer, Integer, Object>) fetch(byNumber);
        assertEquals("Name", t.get(0, 2));
        assertEquals(new BigDecimal("12.7"), t.get(1, 3));
        // Timestamps come back as text cut to whole seconds, and a NULL as an empty string.
        assertEquals("2026-03-04 05:06:07", t.get(1, 4));
        assertEquals("", t.get(2, 2));

        // This fetcher lowercases labels, so "Name" becomes name; the upper one capitalises them,
        // and the string one turns every value, NULL included, into text.
        Table<Integer, String, Object> lower = (Table<Integer, String, Object>) fetch(new FetchAsLabeledTable());
        assertEquals("apple", lower.get(1, "name"));
        assertEquals(new BigDecimal(1), lower.get(1, "id"));
        Table<Integer, String, Object> upper = (Table<Integer, String, Object>) fetch(new FetchAsUpperLabeledTable());
        assertEquals("apple", upper.get(1, "NAME"));
        Table<Integer, String, String> text = (Table<Integer, String, String>) fetch(new FetchAsStringLabeledTable());
        assertEquals("12.7", text.get(1, "price"));
        assertEquals("", text.get(2, "price"));
    }

    @Test
    public void hashMapFromFirstTwoColumns() throws Exception {
        // The first column becomes the key and the second its value, held as text.
        Map<?, ?> m = (Map<?, ?>) new DataPipe().select("select name, price from dp_item where id = 1").close(new FetchAsHashMap());
        assertEquals("12.7", m.get("apple"));
    }

    @Test
    public void pojoAndBean() throws Exception {
        List<?> items = (List<?>) fetch(new FetchAsPOJO(Item.class));
        Item first = (Item) items.get(0);
        assertEquals(Integer.valueOf(1), first.id);
        assertEquals("apple", first.name);
        // 12.7 lands in the String field as 12.
        assertEquals("12", first.price);
        assertEquals(2, items.size());
        // A NULL column leaves the Integer field null.
        Item empty = (Item) ((List<?>) new DataPipe().select("select null as id, 'fig' as name")
                .close(new FetchAsPOJO(Item.class))).get(0);
        assertNull(empty.id);

        List<?> beans = (List<?>) fetch(new FetchAsBean(Bean.class));
        assertEquals("apple", ((Bean) beans.get(0)).getNAME());
        assertEquals(new BigDecimal(1), ((Bean) beans.get(0)).getID());
        // An empty result gives null rather than an empty list.
        assertNull(new DataPipe().select(SQL + " limit 0").close(new FetchAsPOJO(Item.class)));
    }

    @Test
    public void printsToStandardOutput() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output goes to an autoflushing buffer, and the real stream is put back even if the fetch
        // fails.
        System.setOut(new PrintStream(buffer, true));
        try {
            fetch(new FetchAsSystem_out());
        } finally {
            System.setOut(out);
        }
        assertEquals(true, buffer.toString().contains("Row: 1 Col: 2 Id:name Value: <apple>"));
        // NULL prints as <NULL>, and Id is the lowercased label.
        assertEquals(true, buffer.toString().contains("Row: 2 Col: 2 Id:name Value: <NULL>"));
    }
}
