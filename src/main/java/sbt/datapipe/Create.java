/*
 * Runs SQL scripts against the owning DataPipe's connection from a classpath resource, a file URI
 * or a string. fromClassPath resolves the resource to a URI and calls fromFile, which reads the
 * whole file and passes it to fromString. fromString splits the script on backslashes and runs
 * each non-empty piece through execute. Failures are recorded through catchError and logged, and
 * each method returns the pipe for chaining.
 */
package sbt.datapipe;

import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sbt.datapipe.helpers.ConfigLoader;

/**
 * Класс Create.
 * <p/>
 */
public class Create {
    private static final Logger logger = LoggerFactory.getLogger(Create.class);
    private DataPipe database;

    public Create(DataPipe pipe) {
        this.database = pipe;
    }

    /**
     * Загружает скрипт из файла
     * @param filePath путь
     * @return объект DataPipe
     */
    public DataPipe fromFile(URI filePath) {
        // The file is read with the platform default charset, because InputStreamReader is given
        // none.
        try (InputStream input = new FileInputStream(new File(filePath))) {
            String q = CharStreams.toString(new InputStreamReader(input));
            fromString(q);
        } catch (Exception e) {
            this.database.catchError(e);
            logger.error(e.getMessage(), e);
            logger.debug("Loading file " + filePath.toASCIIString() + " failed");
        }
        return this.database;
    }

    /**
     * Загружает скрипт из файла в classpath
     * @param fileName путь
     * @return объект DataPipe
     */
    public DataPipe fromClassPath(String fileName) {
        URI filePath = null;
        try {
            filePath = ConfigLoader.getResource(fileName).toURI();
            fromFile(filePath);
        } catch (URISyntaxException | NullPointerException e) {
            this.database.catchError(e);
            logger.error(e.getMessage(), e);
            logger.debug("Loading resource " + fileName + " failed");
        }
        return this.database;
    }

    /**
     * Загружает скрипт из строки
     * @param q скрипт
     * @return объект DataPipe
     */
    public DataPipe fromString(String q) {
        // The regex matches one literal backslash, so "create table t(x number)\insert into t
        // values(1)" runs two statements; pieces holding only whitespace are not empty and are
        // still executed.
        String[] qs = q.split("\\\\");
        for (int i = 0; i < qs.length; i++) {
            if (!qs[i].isEmpty()) execute(qs[i]);
        }
        return this.database;

    }

    public DataPipe execute(String q) {
        // Skipped silently once allowExecution is false, for example after a failed connect or
        // after an error with onErrorStop set.
        if (this.database.allowExecution) {
            try (Statement statement = this.database.c.createStatement()) {
                // Each piece runs as one statement through executeUpdate, in its own Statement
                // closed by try-with-resources.
                statement.executeUpdate(q);
            } catch (SQLException e) {
                this.database.catchError(e);
                logger.error(e.getMessage(), e);
                logger.debug("Error in query: " + q);
            }
        }
        return this.database;
    }

}
