/*
 * Stand-in for the Oracle server, not part of datapipe: a JNDI object factory that hands out a
 * pooled PostgreSQL DataSource (commons-dbcp2) whose callable statements take the three Oracle
 * conventions that datapipe's Call relies on and PostgreSQL's driver does not:
 * - a parameter registered as OracleTypes.CURSOR is registered as Types.REF_CURSOR;
 * - an OUT parameter that is registered and never set is bound as NULL before execute, so that it
 *   reaches the function as an INOUT argument (the "? =" return slot excepted);
 * - getLong/getInt on a parameter registered as NUMERIC read it as a BigDecimal, 0 for NULL.
 */
package sbt.datapipe.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.apache.commons.dbcp2.BasicDataSourceFactory;

public class StandInDataSourceFactory extends BasicDataSourceFactory {

    private interface Handler {
        Object on(Method m, Object[] a) throws Throwable;
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env) throws java.sql.SQLException {
        final DataSource ds = (DataSource) super.getObjectInstance(obj, name, ctx, env);
        return proxy(DataSource.class, (m, a) -> m.getName().equals("getConnection")
                ? connection((Connection) invoke(ds, m, a)) : invoke(ds, m, a));
    }

    private static Connection connection(final Connection c) {
        return proxy(Connection.class, (m, a) -> m.getName().equals("prepareCall")
                ? statement((CallableStatement) invoke(c, m, a), (String) a[0]) : invoke(c, m, a));
    }

    private static CallableStatement statement(final CallableStatement cs, String sql) {
        final boolean returnSlot = sql.matches("(?s)\\s*\\{\\s*\\?\\s*=.*");
        final Map<Integer, Integer> registered = new HashMap<Integer, Integer>();
        final Set<Integer> bound = new HashSet<Integer>();
        return proxy(CallableStatement.class, (m, a) -> {
            String n = m.getName();
            if (n.equals("registerOutParameter") && a[0] instanceof Integer) {
                if (a[1].equals(OracleTypes.CURSOR)) a[1] = Types.REF_CURSOR;
                registered.put((Integer) a[0], (Integer) a[1]);
            } else if (n.startsWith("set") && a != null && a.length > 1 && a[0] instanceof Integer) {
                bound.add((Integer) a[0]);
            } else if (n.startsWith("execute")) {
                for (Integer i : registered.keySet()) {
                    if (!bound.contains(i) && !(returnSlot && i == 1)) cs.setNull(i, Types.NULL);
                }
            } else if ((n.equals("getLong") || n.equals("getInt")) && a[0] instanceof Integer
                    && Integer.valueOf(Types.NUMERIC).equals(registered.get(a[0]))) {
                BigDecimal v = cs.getBigDecimal((Integer) a[0]);
                long l = v == null ? 0 : v.longValue();
                return n.equals("getInt") ? (Object) (int) l : (Object) l;
            }
            return invoke(cs, m, a);
        });
    }

    private static Object invoke(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static <T> T proxy(Class<T> type, final Handler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> h.on(m, a)));
    }
}
