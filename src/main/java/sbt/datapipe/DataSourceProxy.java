/*
 * Wraps another DataSource so that each connection it hands out is wrapped in a ConnectionProxy,
 * while timeouts, log writers and unwrapping go straight to the wrapped source.
 */
package sbt.datapipe;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class DataSourceProxy implements DataSource{

		/**
		 * The wrapped source every method delegates to, set once by the constructor.
		 */
		DataSource dataSource ;
		
		public DataSourceProxy(DataSource ds) {
			this.dataSource = ds;
		}

		@Override
		public int getLoginTimeout() throws SQLException {
			return dataSource.getLoginTimeout();
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return dataSource.getParentLogger();
		}

		@Override
		public PrintWriter getLogWriter() throws SQLException {
			return dataSource.getLogWriter();
		}

		@Override
		public void setLoginTimeout(int seconds) throws SQLException {
			dataSource.setLoginTimeout(seconds);
			
		}

		@Override
		public void setLogWriter(PrintWriter out) throws SQLException {
			dataSource.setLogWriter(out);
			
		}

		/**
		 * Unwrapping is delegated, so the answer comes from the wrapped source rather than from
		 * this proxy.
		 */
		@Override
		public <T> T unwrap(Class<T> iface) throws SQLException {
			return dataSource.unwrap(iface);
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return dataSource.isWrapperFor(iface);
		}

		/**
		 * Both getConnection overloads open a connection on the wrapped source and return it
		 * wrapped, so callers never receive the raw connection.
		 */
		@Override
		public Connection getConnection() throws SQLException {
			return new ConnectionProxy(dataSource.getConnection());
		}

		@Override
		public Connection getConnection(String theUsername, String thePassword)
				throws SQLException {
			return new ConnectionProxy(dataSource.getConnection(theUsername, thePassword));
		}
		
		


}
