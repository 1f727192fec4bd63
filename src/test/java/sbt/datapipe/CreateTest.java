/*
 * Checks DataPipe.create, which runs a script from a string, a file or a classpath resource, split
 * into statements at backslashes, or runs one statement through execute. It also checks that every
 * JDBC Statement gets closed and that a failure stops the rest.
 */
package sbt.datapipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CreateTest {

    private static String names() throws Exception {
        // Joins the names in id order, so the result shows which inserts ran.
        return new DataPipe().select("select string_agg(name, ',' order by id) from dp_item").close().get(1, 1).toString();
    }

    @Test
    public void runsScriptsFromStringFileClassPathAndOneStatement(@TempDir File dir) throws Exception {
        File script = new File(dir, "script.sql");
        Files.write(script.toPath(), "insert into dp_item (id, name) values (3, 'c')\\".getBytes(StandardCharsets.UTF_8));
        // The file ends in a backslash, and the string holds a doubled one; the empty pieces they
        // leave must be skipped for a,b,c,d to come out.
        new DataPipe().create().fromClassPath("standin-schema.sql")
                .create().fromString("insert into dp_item (id, name) values (1, 'a')\\\\insert into dp_item (id, name) values (2, 'b')\\")
                .create().fromFile(script.toURI())
                .create().execute("insert into dp_item (id, name) values (4, 'd')").close();
        assertEquals("a,b,c,d", names());
    }

    @Test
    public void closesTheStatementOfEachPiece() throws Exception {
        DataPipe pipe = new DataPipe();
        Connection real = pipe.c;
        List<Statement> opened = new ArrayList<Statement>();
        // Wraps the connection to collect every Statement it creates; two pieces must give two
        // statements, all closed before pipe.close.
        pipe.c = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(real, args);
                    if (result instanceof Statement) opened.add((Statement) result);
                    return result;
                });
        pipe.create().fromString("update dp_item set name = name\\delete from dp_item where id < 0");
        int open = 0;
        for (Statement statement : opened) if (!statement.isClosed()) open++;
        pipe.close();
        assertEquals(2, opened.size());
        assertEquals(0, open);
    }

    @Test
    public void failingStatementStopsTheRest() throws Exception {
        // The first insert is committed, the bad statement makes close throw, and the insert after
        // it never runs, so only a remains.
        DataPipe pipe = new DataPipe().create().fromClassPath("standin-schema.sql")
                .create().fromString("insert into dp_item (id, name) values (1, 'a')\\bad sql\\insert into dp_item (id, name) values (2, 'b')");
        assertThrows(Exception.class, pipe::close);
        assertEquals("a", names());

        // A missing resource disables the pipe at once and is thrown on close.
        DataPipe missing = new DataPipe().create().fromClassPath("no-such-script.sql");
        assertFalse(missing.allowExecution);
        assertThrows(Exception.class, missing::close);
    }
}
