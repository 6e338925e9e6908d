// Stand-in for the container's DataSource of the Validation database (DB2, which cannot be had):
// H2 in MODE=DB2 behind it. H2 rejects DB2's OPTIMIZE FOR n ROWS, so that one clause is dropped
// from the SQL the connections are handed; everything else goes to H2 as it is.
package db2;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * An H2 DataSource (set its URL with MODE=DB2) that loads SQL scripts into a
 * database without the WVAL tables on its first connection.
 */
public class Db2DataSource implements DataSource {

	private static final Pattern OPTIMIZE = Pattern.compile("OPTIMIZE\\s+FOR\\s+\\d+\\s+ROWS", Pattern.CASE_INSENSITIVE);

	private JdbcDataSource h2 = new JdbcDataSource();
	private String scripts;
	private boolean loaded;

	/**
	 * @param url the H2 database's JDBC URL
	 */
	public void setURL(String url) {
		h2.setURL(url);
	}

	/**
	 * @param scripts comma-separated paths of the SQL files that create and fill the WVAL tables
	 */
	public void setScripts(String scripts) {
		this.scripts = scripts;
	}

	public Connection getConnection() throws SQLException {
		return wrap(h2.getConnection());
	}

	public Connection getConnection(String username, String password) throws SQLException {
		return wrap(h2.getConnection(username, password));
	}

	private Connection wrap(final Connection conn) throws SQLException {
		load(conn);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().startsWith("prepare"))
							args[0] = OPTIMIZE.matcher((String) args[0]).replaceAll("");
						try {
							return method.invoke(conn, args);
						}
						catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	private synchronized void load(Connection conn) throws SQLException {
		if (!loaded && scripts != null && !conn.getMetaData().getTables(null, "WVAL", "TWEBAPP", null).next()) {
			String[] files = scripts.split(",");
			for (int i = 0; i < files.length; i++) {
				PreparedStatement pstmt = conn.prepareStatement("RUNSCRIPT FROM ?");
				pstmt.setString(1, files[i].trim());
				pstmt.execute();
				pstmt.close();
			}
		}
		loaded = true;
	}

	public PrintWriter getLogWriter() throws SQLException {
		return h2.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		h2.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		h2.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return h2.getLoginTimeout();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return h2.getParentLogger();
	}

	public Object unwrap(Class iface) throws SQLException {
		return h2.unwrap(iface);
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return h2.isWrapperFor(iface);
	}
}
