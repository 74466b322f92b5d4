// Stand-in for the host platform: global ids and SQL run on one in-memory H2 database that holds other applications' tables.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.orm.DataStore;

/**
 * Every route reaches the same database. A table the stand-in knows is created the first time a statement names it
 * (T_Bei_BankBalance, the bank balance table of the bank-and-enterprise application). Identifiers are case-insensitive.
 */
public final class DB {

    private static final String URL = "jdbc:h2:mem:kd_standin;DB_CLOSE_DELAY=-1";
    private static final Map<String, String> TABLES = new LinkedHashMap<>();
    private static Connection connection;

    static {
        TABLES.put("T_BEI_BANKBALANCE", "CREATE TABLE IF NOT EXISTS T_Bei_BankBalance ("
                + "FId BIGINT PRIMARY KEY, FCompanyId BIGINT DEFAULT 0, FAccountBankId BIGINT DEFAULT 0,"
                + " FCurrencyId BIGINT DEFAULT 0, FBizDate TIMESTAMP,"
                + " FAmount DECIMAL(23,10) DEFAULT 0 NOT NULL, FLstBalance DECIMAL(23,10) DEFAULT 0 NOT NULL,"
                + " FCreditAmount DECIMAL(23,10) DEFAULT 0 NOT NULL, FDebitAmount DECIMAL(23,10) DEFAULT 0 NOT NULL,"
                + " FValiBalance DECIMAL(23,10) DEFAULT 0, FFreezeBalance DECIMAL(23,10) DEFAULT 0,"
                + " fmodifytime TIMESTAMP)");
    }

    private DB() {
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    /** Runs an insert, update or delete with the parameters bound; the number of rows touched. */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a select with the parameters bound; columns as the database names them (rows match without regard to case). */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnLabel(i), v instanceof Date ? new Date(((Date) v).getTime()) : v);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        return new DataSet(rows);
    }

    /** Driver: drops every table (a new session). */
    public static synchronized void clear() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        createTables(sql);
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date || p instanceof Timestamp)
                        ? new Timestamp(((Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    private static void createTables(String sql) throws SQLException {
        String upper = sql.toUpperCase(Locale.ROOT);
        for (Map.Entry<String, String> t : TABLES.entrySet()) {
            if (Pattern.compile("\\b" + t.getKey() + "\\b").matcher(upper).find()) {
                try (Statement st = connection().createStatement()) {
                    st.execute(t.getValue());
                }
            }
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL, "sa", "");
        }
        return connection;
    }
}
