/*
 * Builds and runs one query and hands its result set to a fetcher. Values are gathered with
 * param() or params(), and format() can splice a list of placeholders into the query text.
 * execute() prepares the statement, binds everything by position and opens the result set; fetch()
 * or close() then read it through a Fetchable or a FetchAsTable and free the statement. Every step
 * is skipped while the DataPipe's allowExecution flag is false, and errors go to its catchError
 * instead of being thrown.
 */
package sbt.datapipe;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sbt.datapipe.fetchers.FetchAsTable;
import sbt.datapipe.fetchers.Fetchable;

public class Select {
    static Logger log = LoggerFactory.getLogger(Select.class);
    private DataPipe database;
	private ResultSet rs;
	private PreparedStatement cstmt;
	private String query;
	/**
	 * Values from param() and params(); format() arguments are kept apart and merged in only at
	 * execute time.
	 */
	private List<Object> values = new LinkedList<Object>();
	private Object[] formatArgs;
	/**
	 * Number of '?' placeholders before the format marker, which is the index in the bound list
	 * where formatArgs are inserted.
	 */
	private int formatPosition;

	public Select(DataPipe d, String query) {
		this.query = query;
		this.database = d;
	}

	public Select execute() {
		if (database.allowExecution) {
            log.debug(query);
            // A statement and result set left by an earlier execute() are freed first.
            finish();
            try {
                cstmt = database.c.prepareStatement(query);
                if (values != null) {
                    // A copy is bound so values stays unchanged and a second execute() binds the
                    // same parameters again.
                    List<Object> bound = new LinkedList<Object>(values);
                    if (formatArgs != null) {
                        // Example: "select * from t where a = ? and id in (%s) and b = ?" with
                        // param(1), param(2) and format({7,8}) gives formatPosition 1 and bound
                        // [1,7,8,2], matching "a = ? and id in (?,?) and b = ?". Math.min keeps
                        // the index in range when fewer values than placeholders were given.
                        bound.addAll(Math.min(formatPosition, bound.size()), Arrays.asList(formatArgs));
                    }
                    for (int i = 0; i < bound.size(); i++) {
                        if (bound.get(i) instanceof String) {
                            log.debug("param " + (i + 1) + " : " + bound.get(i));
                            cstmt.setString(i + 1, (String) bound.get(i));
                        } else if (bound.get(i) instanceof Integer) {
                            log.debug("param " + (i + 1) + " : " + bound.get(i));
                            cstmt.setInt(i + 1, (Integer) bound.get(i));
                        } else if (bound.get(i) instanceof Float) {
                            log.debug("param " + (i + 1) + " : " + bound.get(i));
                            cstmt.setFloat(i + 1, (Float) bound.get(i));
                        } else if (bound.get(i) instanceof Long) {
                            log.debug("param " + (i + 1) + " : " + bound.get(i));
                            cstmt.setLong(i + 1, (Long) bound.get(i));
                        } else if (bound.get(i) != null) {
                            log.debug("param " + (i + 1) + " : " + bound.get(i));
                            cstmt.setObject(i + 1, bound.get(i));
                        } else {
                            cstmt.setNull(i + 1, Types.NULL);
                        }
                    }
                }

                rs = cstmt.executeQuery();

            } catch (Exception e) {
                // The error is recorded and the statement closed at once.
                database.catchError(e);
                finish();
            }
		}
		return this;
	}

    /**
     * string.format overlay method: substitutes comma-joined placeholders for the args into the query
     * and binds the args to them
     */
    public Select format(Object[] args) {
        // Only the first '%' is used to find the insertion point. String.format then replaces the
        // specifier with one '?' per argument, so three arguments give "?,?,?".
        int marker = query.indexOf('%');
        formatPosition = countPlaceholders(marker < 0 ? query : query.substring(0, marker));
        formatArgs = args;
        query = String.format(query, Joiner.on(",").join(Collections.nCopies(args.length, "?")));
        return this;
    }

    /**
     * Counts every '?' character, with no check for whether it sits inside a quoted literal.
     */
    private static int countPlaceholders(String text) {
        int count = 0;
        for (char c : text.toCharArray()) {
            if (c == '?') {
                count++;
            }
        }
        return count;
    }

	/**
	 * Adds a parameter to pass into the query
	 */
	public Select param(Object value) {
		values.add(value);
		return this;
	}

	public Select params(LinkedList<Object> value) {
		values.addAll(value);
		return this;
	}

	/**
	 * Fetch wrapper
	 */
	public DataPipe fetch(Fetchable f) {
		if (database.allowExecution) {
			execute();
		}
		// Checked again after execute(), so if the flag is false by then the fetcher is never
		// given the result set.
		if (database.allowExecution) {
			try {
				f.fetch(rs);
			} catch (Exception e) {
				database.catchError(e);
			}

			// Runs whether or not the fetcher threw, closing the result set and the statement.
			finish();
		}
		return database;
	}

	@SuppressWarnings("unchecked")
	public DataPipe fetch(Table<Integer, Integer, Object> t) {
		if (database.allowExecution) {
			execute();
		}
		if (database.allowExecution) {
			try {
				// Copies the rows into the caller's table, keyed by row and column numbers from 1;
				// FetchAsTable has headers off by default, so row 0 stays empty.
				t.putAll((Table<Integer, Integer, Object>) new FetchAsTable().fetch(rs));
			} catch (SQLException e) {
				database.catchError(e);
			}
			finish();
		}
		return database;
	}

	/**
	 * Fetches, closes the DataPipe, then returns f's result; when execution is disabled nothing is
	 * fetched or closed and only f.getResult() is returned.
	 */
	public Object close(Fetchable f) throws Exception {
		if (database.allowExecution) {
			fetch(f).close();
		}
		return f.getResult();

	}

	/**
	 * When execution is disabled, an empty table is returned.
	 */
	public Table<Integer, Integer, Object> close() throws Exception {
		Table<Integer, Integer, Object> t = HashBasedTable.create();
		if (database.allowExecution) {
			fetch(t).close();
		}
		return t;
	}

	/**
	 * free all resources
	 */
	private void finish() {
        // Each close failure is reported on its own, so the statement is still closed when closing
        // the result set fails.
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                database.catchError(e);
            }
        }
        if (cstmt != null) {
            try {
                cstmt.close();
            } catch (Exception e) {
                database.catchError(e);
            }
        }
	}
}
