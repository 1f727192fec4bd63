package sbt.datapipe;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sbt.datapipe.exceptions.DatapipeException;
import sbt.datapipe.exceptions.DatapipeExceptionMsg;
import sbt.datapipe.helpers.Closeable;
import sbt.datapipe.helpers.ConfigLoader;

/**
 * Класс DataPipe.
 * <p/>
 */
public class DataPipe {
    /**
     * Holds one connection and its error policy. Errors are recorded by catchError and thrown only
     * by close or riseError.
     */
    private static final Logger log = LoggerFactory.getLogger(DataPipe.class);
    public Connection c = null;
    /**
     * Loaded once, when the class is initialised. An empty result later fails with NOCONFIGFILE.
     */
    protected static Properties Properties = DataPipe.loadConfig();

    protected static Properties loadConfig () {
        Properties prop = new Properties();
        URL config = ConfigLoader.getResource("datapipe.properties");
        if (config != null) {
            InputStream input = null;
            try {
                // new File needs a file: URI, so a config packed inside a jar is not read and the
                // properties stay empty.
                input = new FileInputStream(new File(config.toURI()));
                prop.load(input);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Closeables.closeQuietly(input);
            }
        }
        return prop;
    }

    /**
     * Получение Connection с использованием настроек datapipe.properties.
     * А также опциональным распределением на окружения БД.
     * Для этого в свойствах указывается datapipe.env=develop.
     */
    private Connection connect(Properties props) {
        try {
            // With explicit props the env prefix stays empty, so keys are read as plain "jdbc",
            // "url" and "login". Only the file config uses the "datapipe.<env>." prefix.
            return getDataSource(props, null).getConnection();
        } catch (DatapipeException e) {
            catchError(e);
            return null;
        } catch (Exception ex) {
            log.error("База данных не доступна", ex);
            catchError(new DatapipeException(DatapipeExceptionMsg.NODATABASE, ex));
            return null;
        }
    }

    /**
     * Получение окружения из настроек.
     *
     * @param _env окружение
     * @return окружение
     * @throws DatapipeException исключение
     */
    public static String getEnv(String _env) throws DatapipeException {
        // Precedence is datapipe.env in the file, then _env, then the datapipe.env system
        // property, then "product". For datapipe.env=develop it returns "datapipe.develop.", so
        // the URL key is "datapipe.develop.url".
        String env;
        //Если нет настроечного файла, то ошибка
        if (Properties.isEmpty()) {
            throw new DatapipeException(DatapipeExceptionMsg.NOCONFIGFILE);
        }
        //Если есть в Properties значение указанное пользователем, то берем его, если нет из окружения
        if (Properties.getProperty("datapipe.env", _env) != null) {
            env = Properties.getProperty("datapipe.env", _env);
        } else {
            env = System.getProperty("datapipe.env", "product");
        }
        log.debug("Environment: " + env);
        return "datapipe." + env + ".";
    }

    /**
     * Получение Connection с использованием настроек datapipe.properties.
     * А также опциональным распределением на окружения БД.
     * Для этого в свойствах указывается datapipe.env=develop.
     */
    public static Connection getConnection()
            throws DatapipeException, SQLException, ClassNotFoundException, NamingException {
        log.debug("Get Connect");
        return getDataSource().getConnection();
    }

    /**
     * Получение DataSource с использованием настроек datapipe.properties.
     * А также опциональным распределением на окружения БД.
     * Для этого в свойствах указывается datapipe.env=develop.
     */
    public static DataSource
    getDataSource()
            throws DatapipeException, NamingException, ClassNotFoundException, SQLException {
        log.debug("Get Datasource");
        return getDataSource(null, null);
    }

    /**
     * Получение DataSource с использованием настроек datapipe.properties.
     * А также опциональным распределением на окружения БД.
     * Для этого в свойствах указывается datapipe.env=develop.
     */
    public static DataSource getDataSource(Properties properties, String _env)
            throws DatapipeException, NamingException, ClassNotFoundException, SQLException {
        String env = "";
        if (properties == null) {
            // берем env по precedence
            env = getEnv(_env); // при ошибке кидается исключение
            properties = Properties;
        }
        if (properties.isEmpty()) {
            throw new DatapipeException(DatapipeExceptionMsg.NOCONFIGFILE);
        }

        // Changes the default locale of the whole JVM on every call.
        Locale.setDefault(Locale.ENGLISH);
        Class.forName("oracle.jdbc.driver.OracleDriver");

        // определяем всё ли заполнено как jdbc DataSource
        if (properties.getProperty(env + "jdbc", "no").equals("yes")) {
            String url = properties.getProperty(env + "url");
            String login = properties.getProperty(env + "login");
            String password = properties.getProperty(env + "password");
            OracleDataSource ds = new OracleDataSource();
            ds.setURL(url);
            ds.setUser(login);
            ds.setPassword(password);
            // The logging wrapper is added only when debug is on.
            if (log.isDebugEnabled()) {
                return new DataSourceProxy(ds);
            } else {
                return ds;
            }
        }
        // определяем всё ли заполнено как jndi DataSource
        if (properties.getProperty(env + "jndi", "no").equals("yes")) {
            InitialContext ctx = new InitialContext();
            String dsJndi = properties.getProperty(env + "jndiname");
            DataSource ds = (DataSource) ctx.lookup(dsJndi);
            if (log.isDebugEnabled()) {
                return new DataSourceProxy(ds);
            } else {
                return ds;
            }
        }
        // если ничего не подошло тогда ошибка
        throw new DatapipeException(DatapipeExceptionMsg.WRONGCONFIG);
    }


    /**
     * Commits before closing, so pending work is kept unless a rollback already ran. The connection
     * is closed even when the commit fails.
     */
    public void disconnect(Connection connection) {
        try {
            connection.commit();
        } catch (Exception ex) {
            catchError(ex);
        }
        try {
            connection.close();
        } catch (Exception ex) {
            catchError(ex);
        }
    }

    // ==========================================================
    protected boolean onErrorStop = true;
    /**
     * By default execution stops on the first error, nothing is rolled back, and close throws the
     * recorded error.
     */
    protected boolean onErrorRollback = false;
    public boolean allowExecution = true;
    public boolean throwError = true;
    public String lastError = null;
    public Exception lastErrorObj = null;

    private LinkedList<Closeable> need2close = new LinkedList<Closeable>();

    /**
     * Создает ресурс для работы с БД, соединение создается по переданным параметрам,
     * а если они не указаны, то по настроечному файлу <code>datapipe.properties</code>
     */
    public DataPipe(Properties props) {
        this.c = connect(props);
        if (this.c == null) this.allowExecution = false;
    }

    public DataPipe() {
        this.c = connect(null);
        if (this.c == null) this.allowExecution = false;
    }

    /**
     * Возвращет объект для выполнения выборки.
     */
    public Select select(String query) {
        return new Select(this, query);
    }

    /**
     * Возвращет объект для выполнения вставки.
     */
    public Put put(String query) {
        Put x = new Put(this, query);
        // Only Put objects are tracked. close() finishes them before the connection is committed
        // and closed.
        need2close.add(x);
        return x;
    }

    /**
     * Возвращет объект для выполнения хранимой процедуры.
     */
    public Call call(String name) {
        return new Call(this, name);
    }

    /**
     * Возвращет объект для выполнения предобработки.
     * Используется для загрузки/выполнения файлов с SQL.
     */
    public Create create() {
        return new Create(this);
    }

    /**
     * Устанавливает поведение при ошибке.
     * Если true, то происходит откат.
     */
    public DataPipe onErrorRollback(boolean b) {
        this.onErrorRollback = b;
        return this;
    }

    /**
     * Устанавливает поведение при ошибке.
     * Если true, то дальнейшее выполнение запросов останавливается.
     */
    public DataPipe onErrorStop(boolean b) {
        this.onErrorStop = b;
        return this;
    }

    /**
     * Устанавливает поведение при ошибке.
     * Если true, то будет выброшено исключение.
     */
    public DataPipe throwError(boolean b) {
        this.throwError = b;
        return this;
    }

    /**
     * Keeps only the latest error; an earlier one is overwritten. The localized message is used,
     * falling back to getMessage when it is null or empty.
     */
    public synchronized void catchError(Exception e) {
        log.debug("Error: ", e);
        lastErrorObj = e;
        lastError = e.getLocalizedMessage();
        if (lastError == null || lastError.isEmpty()) lastError = e.getMessage();
        if (this.onErrorStop) this.allowExecution = false;
        if (this.onErrorRollback) {
            try {
                this.c.rollback();
            } catch (SQLException e1) {
                log.error("Error(onRollback): ", e1);
            }
        }
    }

    /**
     * Order matters: Puts finish, then the connection is committed and closed, then the last error
     * is rethrown if throwError is set. Work is therefore committed even when close then throws.
     */
    public void close() throws Exception {
        if (!this.need2close.isEmpty()) {
            Iterator<Closeable> itr = this.need2close.iterator();
            while (itr.hasNext()) itr.next().finish();
        }
        if (this.c != null) {
            this.disconnect(this.c);
        }
        if (this.lastErrorObj != null && this.throwError) {
            throw this.lastErrorObj;
        }
    }

    public DataPipe commit() {
        try {
            if (this.c != null) this.c.commit();
        } catch (SQLException e) {
            // Commit failures are logged, not recorded. One equal to the last recorded error is
            // not logged here.
            if (!e.equals(lastErrorObj)) log.error("Error(onCommit): ", e);
        }
        return this;
    }

    public DataPipe riseError() throws Exception {
        if (this.lastErrorObj != null) {
            throw this.lastErrorObj;
        }
        return this;
    }

    /**
     * Re-enables execution only when onErrorStop is set.
     */
    public DataPipe cleanErrors() throws Exception {
        lastErrorObj = null;
        lastError = null;
        if (this.onErrorStop) this.allowExecution = true;
        return this;
    }

}
