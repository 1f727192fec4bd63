/*
 * Covers how DataPipe is configured and how it handles errors. Settings come from the static
 * DataPipe.Properties or from caller Properties, with the environment prefix chosen by getEnv. A
 * failed setup disables the pipe, and the failure is thrown on close. onErrorStop, onErrorRollback
 * and throwError decide whether later steps run, what gets committed and whether close throws.
 */
package sbt.datapipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sbt.datapipe.exceptions.DatapipeException;
import sbt.datapipe.exceptions.DatapipeExceptionMsg;

public class DataPipeTest {

    @BeforeEach
    public void schema() throws Exception {
        // The row counts below assume dp_item starts empty after this.
        new DataPipe().create().fromClassPath("standin-schema.sql").close();
    }

    private static Properties props(String... keyValues) {
        Properties p = new Properties();
        // Takes keys and values in turn; an odd count runs past the array's end.
        for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    private static Object count() throws Exception {
        return new DataPipe().select("select count(*) from dp_item").close().get(1, 1);
    }

    @Test
    public void opensPipeFromConfigFile() throws Exception {
        assertEquals("1", new DataPipe().select("select 1").close().get(1, 1));
    }

    @Test
    public void environmentPrecedence() throws Exception {
        try {
            // Lowest precedence first: the default product, the datapipe.env system property, the
            // caller's argument, then datapipe.env in the loaded properties.
            assertEquals("datapipe.product.", DataPipe.getEnv(null));
            System.setProperty("datapipe.env", "sys");
            assertEquals("datapipe.sys.", DataPipe.getEnv(null));
            assertEquals("datapipe.caller.", DataPipe.getEnv("caller"));
            DataPipe.Properties.setProperty("datapipe.env", "file");
            assertEquals("datapipe.file.", DataPipe.getEnv("caller"));
        } finally {
            System.clearProperty("datapipe.env");
            DataPipe.Properties.remove("datapipe.env");
        }
    }

    @Test
    public void opensPipeFromCallerProperties() throws Exception {
        DataPipe pipe = new DataPipe(props("jndi", "yes", "jndiname", "jdbc/datapipe"));
        assertEquals("1", pipe.select("select 1").close().get(1, 1));
    }

    private static void assertFails(DataPipe pipe, DatapipeExceptionMsg msg) throws Exception {
        // A failed setup turns execution off: select gives an empty table, commit does not throw,
        // and close throws with the expected message.
        assertFalse(pipe.allowExecution);
        assertTrue(pipe.select("select 1").close().isEmpty());
        pipe.commit();
        DatapipeException e = assertThrows(DatapipeException.class, pipe::close);
        assertEquals(msg.getMessage(), e.getMessage());
    }

    @Test
    public void failedConfigurationIsThrownOnClose() throws Exception {
        assertFails(new DataPipe(new Properties()), DatapipeExceptionMsg.NOCONFIGFILE);
        assertFails(new DataPipe(props("jndi", "no")), DatapipeExceptionMsg.WRONGCONFIG);
        // A jdbc URL that cannot be reached gives NODATABASE.
        assertFails(new DataPipe(props("jdbc", "yes", "url", "jdbc:oracle:thin:@127.0.0.1:1:XE",
                "login", "scott", "password", "tiger")), DatapipeExceptionMsg.NODATABASE);
        Properties file = DataPipe.Properties;
        // Empty file properties make the no-argument constructor report NOCONFIGFILE; the
        // originals are put back in finally.
        DataPipe.Properties = new Properties();
        try {
            assertFails(new DataPipe(), DatapipeExceptionMsg.NOCONFIGFILE);
        } finally {
            DataPipe.Properties = file;
        }
    }

    @Test
    public void connectionForOtherCodeIsProxiedAtDebug() throws Exception {
        Logger logger = Logger.getLogger(DataPipe.class);
        assertFalse(DataPipe.getDataSource() instanceof DataSourceProxy);
        // Only at DEBUG are the source and its connections wrapped in proxies; the proxied source
        // refuses getParentLogger, and setLevel(null) restores the inherited level.
        logger.setLevel(Level.DEBUG);
        try {
            DataSource ds = DataPipe.getDataSource(props("jndi", "yes", "jndiname", "jdbc/datapipe"), null);
            assertTrue(ds instanceof DataSourceProxy);
            assertThrows(SQLFeatureNotSupportedException.class, ds::getParentLogger);
            Connection c = DataPipe.getConnection();
            assertTrue(c instanceof ConnectionProxy);
            assertEquals("public", c.getSchema());
            c.close();
        } finally {
            logger.setLevel(null);
        }
    }

    @Test
    public void stopsOnFirstErrorByDefault() throws Exception {
        DataPipe pipe = new DataPipe();
        // The first failure turns allowExecution off, so the second insert is skipped and nothing
        // is committed.
        pipe.put("insert into dp_missing values (1)").execute();
        pipe.put("insert into dp_item (id) values (1)").execute();
        assertFalse(pipe.allowExecution);
        assertThrows(Exception.class, pipe::close);
        assertEquals("0", count().toString());
    }

    @Test
    public void continuesOrRollsBackOnError() throws Exception {
        // The insert after the bad statement still runs, and both rows are committed, though close
        // throws.
        DataPipe pipe = new DataPipe().onErrorStop(false);
        pipe.put("insert into dp_item (id) values (1)").execute();
        pipe.create().execute("bad sql");
        pipe.put("insert into dp_item (id) values (2)").execute();
        assertThrows(Exception.class, pipe::close);
        assertEquals("2", count().toString());

        // Row 3 is rolled back and the message is kept in lastError instead of thrown; the 2 rows
        // from above stay.
        pipe = new DataPipe().onErrorRollback(true).throwError(false);
        pipe.put("insert into dp_item (id) values (3)").execute();
        pipe.create().execute("bad sql");
        pipe.close();
        assertTrue(pipe.lastError.contains("bad"));
        assertEquals("2", count().toString());
    }

    @Test
    public void riseCleanAndCommitNow() throws Exception {
        DataPipe pipe = new DataPipe().onErrorRollback(true);
        pipe.put("insert into dp_item (id) values (1)").execute();
        // The commit keeps row 1 out of the later rollback. cleanErrors clears the error and turns
        // execution back on, and riseError with no error returns the pipe.
        pipe.commit();
        pipe.create().execute("bad sql");
        Exception recorded = pipe.lastErrorObj;
        assertSame(recorded, assertThrows(Exception.class, pipe::riseError));
        pipe.cleanErrors();
        assertNull(pipe.lastError);
        assertTrue(pipe.allowExecution);
        pipe.put("insert into dp_item (id) values (2)").execute();
        pipe.riseError().close();
        assertEquals("2", count().toString());
    }
}
