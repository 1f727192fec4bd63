package sbt.datapipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CreateTest {

    private static String names() throws Exception {
        return new DataPipe().select("select string_agg(name, ',' order by id) from dp_item").close().get(1, 1).toString();
    }

    @Test
    public void runsScriptsFromStringFileClassPathAndOneStatement(@TempDir File dir) throws Exception {
        File script = new File(dir, "script.sql");
        Files.write(script.toPath(), "insert into dp_item (id, name) values (3, 'c')\\".getBytes(StandardCharsets.UTF_8));
        new DataPipe().create().fromClassPath("standin-schema.sql")
                .create().fromString("insert into dp_item (id, name) values (1, 'a')\\\\insert into dp_item (id, name) values (2, 'b')\\")
                .create().fromFile(script.toURI())
                .create().execute("insert into dp_item (id, name) values (4, 'd')").close();
        assertEquals("a,b,c,d", names());
    }

    @Test
    public void failingStatementStopsTheRest() throws Exception {
        DataPipe pipe = new DataPipe().create().fromClassPath("standin-schema.sql")
                .create().fromString("insert into dp_item (id, name) values (1, 'a')\\bad sql\\insert into dp_item (id, name) values (2, 'b')");
        assertThrows(Exception.class, pipe::close);
        assertEquals("a", names());
    }
}
