/*
 * Runs one prepared update statement, possibly many times. Values are collected in order with
 * param(), bound by position and run by execute(), executeUpdate() or batch(), and finish() closes
 * the statement. The statement is prepared once in the constructor from the DataPipe's connection.
 * Each run is skipped while the DataPipe's allowExecution flag is false, and SQL errors go to its
 * catchError and the log instead of being thrown.
 */
package sbt.datapipe;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sbt.datapipe.helpers.Closeable;

public class Put implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(Put.class);
	private DataPipe database;
	private PreparedStatement cstmt;
	private String query;
	/**
	 * Values in placeholder order: index 0 binds to placeholder 1.
	 */
	private List<Object> values = new ArrayList<Object>();

	public Put(DataPipe d, String query) {
		this.query = query;
		database = d;
		try {
			// If preparing fails, cstmt stays null and the error goes to catchError; finish()
			// checks for null before closing.
			cstmt = database.c.prepareStatement(query);
		} catch (SQLException e) {
            database.catchError(e);
            logger.error(e.getMessage(), e);
		}
	}

	public Put param(Object value) {
		values.add(value);
		return this;
	}

    /**
     * Executes the statement with the current parameters and starts a new parameter set.
     */
    public Put batch() {
        executeUpdate();
        // A fresh list makes the next param() calls fill placeholders from 1 again; without it new
        // values would be appended after the old ones.
        values = new ArrayList<Object>();
        return this;
	}

	public DataPipe execute() {
		executeUpdate();
		return database;
	}


	public Put executeUpdate() {
		if (database.allowExecution) {
			try {
                _execute();
			} catch (SQLException e) {
                database.catchError(e);
                logger.error(e.getMessage(), e);
                logger.debug(query);
                logger.debug(Arrays.toString(values.toArray()));
			} 
		}
		return this;
	}

    private void _execute() throws SQLException {
        // Only String, Integer, Float, Reader and null values are bound; a value of any other type
        // matches no branch and is not set.
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) instanceof String) {
                    cstmt.setString(i + 1, (String) values.get(i));
                } else if (values.get(i) instanceof Integer) {
                    cstmt.setInt(i + 1, (Integer) values.get(i));
                } else if (values.get(i) instanceof Float) {
                    cstmt.setFloat(i + 1, (Float) values.get(i));
                } else if (values.get(i) instanceof Reader) {
                    cstmt.setCharacterStream(i + 1, (Reader) values.get(i));
                } else if (values.get(i) == null) {
                    cstmt.setNull(i + 1, Types.NULL);
                }
            }
        }
        cstmt.executeUpdate();
    }

	/**
     * Close the prepared statement
	 */
    @Override
    public void finish() {
        if (cstmt != null) {
            try {
                cstmt.close();
            } catch (SQLException e) {
                database.catchError(e);
                logger.error(e.getMessage(), e);
            }
        }
	}


}
