/*
 * Stand-in for the host program's database: the host program is not in this repository. Each
 * connect opens a new connection to one SQLite file in the data folder. The first connection to a
 * file creates, empty, the host's payroll tables that the RDEP annex reads, and the companies table.
 */
package com.pritelor.taxengine.core.db;

import com.pritelor.taxengine.core.data.DataPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Database {
    private static final Database INSTANCE = new Database();
    private final Set<Path> prepared = ConcurrentHashMap.newKeySet();

    public static Database get() { return INSTANCE; }

    public Connection connect() throws SQLException {
        Path file = DataPaths.get().dataDir().resolve("taxengine.db").toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
        } catch (Exception ex) {
            throw new SQLException("No fue posible crear la carpeta de datos " + file.getParent(), ex);
        }
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
        if (!prepared.contains(file)) {
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS labor_employees(company_id TEXT NOT NULL,national_id TEXT NOT NULL,full_name TEXT NOT NULL,PRIMARY KEY(company_id,national_id))");
                st.execute("CREATE TABLE IF NOT EXISTS labor_payroll_runs(id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,period TEXT NOT NULL)");
                st.execute("CREATE TABLE IF NOT EXISTS labor_payroll_items(run_id INTEGER NOT NULL,national_id TEXT NOT NULL,gross REAL DEFAULT 0,iess_base REAL DEFAULT 0,"
                        + "individual_iess REAL DEFAULT 0,thirteenth REAL DEFAULT 0,fourteenth REAL DEFAULT 0,reserve REAL DEFAULT 0,other_income REAL DEFAULT 0,net REAL DEFAULT 0)");
                st.execute("CREATE TABLE IF NOT EXISTS sri_companies(primary_id TEXT PRIMARY KEY,name TEXT NOT NULL,folder TEXT,active INTEGER NOT NULL DEFAULT 1,updated_at TEXT NOT NULL)");
            }
            prepared.add(file);
        }
        return connection;
    }
}
