/*
 * Builds and runs one stored procedure or function call on the owning DataPipe's connection. Named
 * parameters are collected through chained param calls, and the call is finished with result or
 * close. buildQuery turns the parameter names into Oracle named-notation placeholders. call then
 * registers and binds each value by its runtime kind, executes, and reads outputs back into the
 * same holder objects, and finish closes the statement. The params map order ties these passes
 * together, because placeholder positions come from its iteration order, and every failure is
 * handed to DataPipe.catchError instead of being thrown from here.
 */
package sbt.datapipe;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sbt.datapipe.fetchers.FetchAsTable;
import sbt.datapipe.fetchers.Fetchable;
import sbt.datapipe.params.InOutParam;
import sbt.datapipe.params.OutParam;
import sbt.datapipe.readers.Reader;
import sbt.datapipe.writers.ArrayWriter;

/**
 * Класс Call.
 * <p/>
 */
public class Call {
    private static final Logger log = LoggerFactory.getLogger(Call.class);
    private DataPipe database;
    /**
     * Holds the statement between call and finish; it stays null if prepareCall never succeeded,
     * and finish then skips closing.
     */
    private CallableStatement cstmt = null;
    /**
     * LinkedHashMap keeps insertion order, which fixes each parameter's placeholder position;
     * putting the same name twice replaces its value but keeps its first position.
     */
    private Map<String, Object> params = new LinkedHashMap<String, Object>();
    /**
     * Set only by result(Object); it takes placeholder 1 and is read back after all named
     * parameters.
     */
    private Object returnValue;
    private String name;

    public Call(DataPipe pipe, String callName) {
        this.name = callName;
        this.database = pipe;
    }

    /**
     * Runs the call with no return slot, closes the statement and hands back the pipe for
     * chaining; errors are only recorded on the pipe.
     */
    public DataPipe result() {
        call(buildQuery(name, false), false);
        finish();
        return database;
    }

    /**
     * retVal is both the type hint for registering slot 1 and the object that receives the value,
     * so only an OutParam, Fetchable or Reader gets a result written back.
     */
    public DataPipe result(Object retVal) {
        returnValue = retVal;
        call(buildQuery(name, true), true);
        finish();
        return database;
    }

    /**
     * Chainable; the value's runtime class later decides whether it is bound as input, registered
     * as output, or both.
     */
    public Call param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * Treats the call as a function returning a cursor: a FetchAsTable receives the rows through
     * slot 1, then the whole DataPipe is closed, which commits, closes the connection and may
     * rethrow the last recorded error before the table is returned.
     */
    public Table<Integer, Integer, Object> close() throws Exception {
        Fetchable f = new FetchAsTable();
        result(f).close();
        return (Table) f.getResult();
    }

    // ----------------------------------------------------
    // PRIVATE INTERNAL FUNCTIONS
    // ----------------------------------------------------
    private void call(String query, boolean hasReturnValue) {
        // JDBC placeholders are 1-based; slot 1 goes to the return value when there is one, so
        // named parameters then start at 2.
        int paramPlace = 1;
        try {
            cstmt = database.c.prepareCall(query);
            if (hasReturnValue) {
                setUpOutParam(paramPlace, this.returnValue);
                paramPlace++;
            }
            if (!params.isEmpty()) {
                Iterator<Object> iter = params.values().iterator();
                while (iter.hasNext()) {
                    Object p = iter.next();
                    // An OutParam is registered by the type of its inner value, while Fetchable
                    // and Reader objects are registered directly as outputs.
                    if (p instanceof OutParam) {
                        setUpOutParam(paramPlace, ((OutParam) p).value);
                    } else if (p instanceof InOutParam) {
                        setUpInOutParam(paramPlace, (InOutParam) p);

                    } else if (p instanceof Fetchable || p instanceof Reader) {
                        setUpOutParam(paramPlace, p);
                    } else {
                        setUpInParam(paramPlace, p);
                    }
                    paramPlace++;
                }
            }

            cstmt.execute();
            // Reset so the read pass visits the same positions as the bind pass; with a return
            // value and params a and b, they are read from 2 and 3.
            paramPlace = hasReturnValue ? 2 : 1;
            if (!params.isEmpty()) {
                Iterator<Object> iter = params.values().iterator();
                while (iter.hasNext()) {
                    Object p = iter.next();
                    if (p instanceof OutParam || p instanceof Fetchable || p instanceof Reader) {
                        // getOutParam writes the fetched value into the holder itself, and the
                        // object it returns is that same holder.
                        p = getOutParam(paramPlace, p);
                    }
                    // InOutParam values come back as a long; under JDBC getLong a SQL NULL reads
                    // as 0.
                    if (p instanceof InOutParam) {
                        ((InOutParam) p).value = cstmt.getLong(paramPlace);
                    }
                    paramPlace++;
                }
            }
            //запрашиваем выходной параметр если он есть
            if (hasReturnValue) {
                // Read last, at the fixed slot 1, after the named outputs.
                getOutParam(1, this.returnValue);
            }

        } catch (Exception e) {
            // Any exception, including the IllegalArgumentException for an unsupported input type,
            // ends the call here, and later parameters are neither bound nor read.
            this.database.catchError(e);
        }
    }

    /**
     * Registers the slot as NUMERIC output and binds the current Long as input; a null value is
     * sent as a NUMERIC null.
     */
    private void setUpInOutParam(int place, InOutParam p) throws SQLException {
        Long val = p.value;
        cstmt.registerOutParameter(place, Types.NUMERIC);
        if (val == null) {
            cstmt.setNull(place, Types.NUMERIC);
        } else {
            cstmt.setLong(place, val);
        }
    }

    private void setUpOutParam(int place, Object value) throws SQLException {
        if (value instanceof OutParam) {
            value = ((OutParam) value).value;
        }
        // NUMERIC is the default, so null and any type not listed below, such as Integer or Long,
        // are registered as numbers.
        int type = Types.NUMERIC;

        if (value instanceof String) {
            type = Types.LONGVARCHAR;
        } else if (value instanceof Fetchable) {
            type = OracleTypes.CURSOR;
        } else if (value instanceof Boolean) {
            type = Types.BOOLEAN;
        }

        // A Reader supplies both its own type and subtype, replacing the type chosen above.
        if (value instanceof Reader) {
            type = ((Reader) value).type();
            cstmt.registerOutParameter(place, type, ((Reader) value).subtype());
        } else {
            cstmt.registerOutParameter(place, type);
        }
    }

    /**
     * Timestamp is tested before Date because it is a Date subclass. A plain Date goes in as a
     * Timestamp with its milliseconds, so the time of day is kept. Null is sent as Types.NULL.
     */
    private void setUpInParam(int place, Object value) throws SQLException {
        if (value == null) {
            cstmt.setNull(place, Types.NULL);
        } else if (value instanceof ArrayWriter) {
            ((ArrayWriter) value).prepare(database.c);
            // Built from the writer's desc and array after prepare has run with the same
            // connection.
            cstmt.setArray(place, new ARRAY(((ArrayWriter) value).desc, database.c, ((ArrayWriter) value).array));
        } else if (value instanceof String) {
            cstmt.setString(place, (String) value);
        } else if (value instanceof Boolean) {
            cstmt.setBoolean(place, (Boolean) value);
        } else if (value instanceof Integer) {
            cstmt.setInt(place, (Integer) value);
        } else if (value instanceof BigDecimal) {
            cstmt.setBigDecimal(place, (BigDecimal) value);
        } else if (value instanceof Long) {
            cstmt.setLong(place, (Long) value);
        } else if (value instanceof Timestamp) {
            cstmt.setTimestamp(place, (Timestamp) value);
        } else if (value instanceof Float) {
            cstmt.setFloat(place, (Float) value);
        } else if (value instanceof Date) {
            cstmt.setTimestamp(place, new Timestamp(((Date) value).getTime()));
        } else {
            throw new IllegalArgumentException("Неизвестный тип параметра.");
        }
    }

    /**
     * Получение значений выходного параметра, если он есть.
     *
     * @param place номер параметра в запросе
     * @param value значение параметра
     * @return значение параметра после запроса
     * @throws SQLException исключение
     */
    private Object getOutParam(int place, Object value) throws SQLException {

        // For an OutParam, the type of its current inner value picks the getter and the fetched
        // result replaces that value; an inner null or an unlisted type such as Date is left
        // untouched.
        if (value instanceof OutParam) {
            if (((OutParam) value).value instanceof String) {
                ((OutParam) value).value = cstmt.getString(place);
            } else if (((OutParam) value).value instanceof Boolean) {
                ((OutParam) value).value = cstmt.getBoolean(place);
            } else if (((OutParam) value).value instanceof Integer) {
                ((OutParam) value).value = cstmt.getInt(place);
            } else if (((OutParam) value).value instanceof BigDecimal) {
                ((OutParam) value).value = cstmt.getBigDecimal(place);
            } else if (((OutParam) value).value instanceof Long) {
                ((OutParam) value).value = cstmt.getLong(place);
            } else if (((OutParam) value).value instanceof Fetchable) {
                // A cursor output arrives as a ResultSet, which is closed once the Fetchable has
                // consumed it.
                ResultSet rs = (ResultSet) cstmt.getObject(place);
                ((Fetchable) ((OutParam) value).value).fetch(rs);
                rs.close();
            }
        } else if (value instanceof Fetchable) {
            ResultSet rs = (ResultSet) cstmt.getObject(place);
            ((Fetchable) value).fetch(rs);
            rs.close();
        } else if (value instanceof Reader) {
            ((Reader) value).read(cstmt.getObject(place));
        }
        return value;
    }

    /**
     * Позволяет формировать строку, содержащую запрос на процедуру.
     *
     * @param callName    имя процедуры
     * @param hasReturnValue должна ли возвращать значение
     * @return строка вызова процедуры
     */
    private String buildQuery(String callName, boolean hasReturnValue) {
        // Example: name pkg.proc with params a and b and a return value gives "{  ? = call
        // pkg.proc(a=> ?, b=> ?)}"; with no params the parentheses stay empty.
        StringBuilder query = new StringBuilder();
        query.append("{ ");
        if (hasReturnValue) {
            query.append(" ? = ");
        }
        query.append("call ");
        query.append(callName).append("(");
        if (!params.isEmpty()) {
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                // Keys go into the SQL text as given, in the same order used for binding and
                // reading.
                query.append(iter.next()).append("=> ?");
                if (iter.hasNext()) {
                    query.append(", ");
                }
            }
        }
        query.append(")}");
        return query.toString();
    }

    /**
     * Errors while closing are recorded through catchError in the same way as execution errors.
     */
    private void finish() {
        if (cstmt != null) {
            try {
                cstmt.close();
            } catch (Exception e) {
                this.database.catchError(e);
            }
        }
    }

}
