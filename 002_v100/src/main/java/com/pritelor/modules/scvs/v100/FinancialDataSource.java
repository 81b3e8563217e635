/*
 * Stores and reads one company's SCVS data for one fiscal year in the shared database reached
 * through Database.get().connect(). The data covers the profile, the imported trial balance,
 * mappings from accounts to form codes, manual values, Formulario 101 lines, the cash-flow
 * defaults and free-text documents. Each method opens and closes its own connection, and the
 * methods that replace a set of rows do the delete and the inserts in one transaction.
 * computeScvsValues pulls the rest together: it signs and sums mapped trial-balance balances into
 * base amounts per code, lets manual values override them, and evaluates catalog formulas over
 * catalog positions. Every SQLException is rethrown as IllegalStateException, except in
 * describeForm101Import.
 */
package com.pritelor.modules.scvs.v100;

import com.pritelor.taxengine.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * No connection or cached query result is kept between calls, so every load reflects what is in
 * the tables at that moment. The only instance state is the catalog used for names, sign markers
 * and formulas.
 */
final class FinancialDataSource {
    /**
     * The catalog supplies the F101 code names in saveForm101, the sign markers applied to mapped
     * balances, and the formula and entry lists that computeScvsValues walks.
     */
    private final CatalogRepository catalog = new CatalogRepository();

    /**
     * Building an instance creates any missing tables, so every later method can assume the schema
     * exists; if that fails, construction throws IllegalStateException.
     */
    FinancialDataSource() {
        createTables();
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on each construction leaves existing
     * tables and data untouched. Columns are never added to a table that already exists.
     */
    private void createTables() {
        try (Connection con = Database.get().connect(); Statement st = con.createStatement()) {
            // One profile row per company and year; the primary key is what lets saveProfile
            // upsert on (company_id, fiscal_year).
            st.execute("""
                CREATE TABLE IF NOT EXISTS scvs_profiles(
                    company_id TEXT NOT NULL,
                    fiscal_year INTEGER NOT NULL,
                    company_name TEXT,
                    address TEXT,
                    social_object TEXT,
                    registration_date TEXT,
                    city TEXT,
                    market_scope TEXT,
                    has_employees TEXT,
                    capital REAL DEFAULT 0,
                    notes_date TEXT,
                    accountant_name TEXT,
                    accountant_ruc TEXT,
                    accountant_registration TEXT,
                    accountant_email TEXT,
                    accountant_phone TEXT,
                    legal_rep_name TEXT,
                    legal_rep_address TEXT,
                    legal_rep_parish TEXT,
                    legal_rep_id TEXT,
                    legal_rep_email TEXT,
                    legal_rep_phone TEXT,
                    external_audit TEXT,
                    auditor_registration TEXT,
                    consolidated TEXT,
                    staff_admin INTEGER DEFAULT 0,
                    staff_directors INTEGER DEFAULT 0,
                    staff_production INTEGER DEFAULT 0,
                    staff_other INTEGER DEFAULT 0,
                    updated_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,fiscal_year)
                )
            """);

            // The UNIQUE constraint allows each account code only once per company and year, so a
            // trial balance that holds the same code twice makes the batch insert in
            // saveTrialBalance fail.
            st.execute("""
                CREATE TABLE IF NOT EXISTS scvs_trial_balance(
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    company_id TEXT NOT NULL,
                    fiscal_year INTEGER NOT NULL,
                    account_code TEXT NOT NULL,
                    account_name TEXT NOT NULL,
                    debit REAL DEFAULT 0,
                    credit REAL DEFAULT 0,
                    balance REAL DEFAULT 0,
                    source_file TEXT,
                    imported_at TEXT NOT NULL,
                    UNIQUE(company_id,fiscal_year,account_code)
                )
            """);
            // Covers the company/year filter that loadTrialBalance and the delete in
            // saveTrialBalance both use.
            st.execute("CREATE INDEX IF NOT EXISTS idx_scvs_trial_company_year ON scvs_trial_balance(company_id,fiscal_year)");

            // The key includes statement, so one account can map to a different code in each
            // statement, but only to one code per statement.
            st.execute("""
                CREATE TABLE IF NOT EXISTS scvs_mappings(
                    company_id TEXT NOT NULL,
                    fiscal_year INTEGER NOT NULL,
                    account_code TEXT NOT NULL,
                    statement TEXT NOT NULL,
                    scvs_code TEXT NOT NULL,
                    scvs_name TEXT,
                    updated_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,fiscal_year,account_code,statement)
                )
            """);

            // code2 is NOT NULL with default '', so a single-code value is stored with an empty
            // second code; saveManualValue turns null into '' to match, and generateEfeDefaults
            // reads and writes code2=''.
            st.execute("""
                CREATE TABLE IF NOT EXISTS scvs_manual_values(
                    company_id TEXT NOT NULL,
                    fiscal_year INTEGER NOT NULL,
                    statement TEXT NOT NULL,
                    code1 TEXT NOT NULL,
                    code2 TEXT NOT NULL DEFAULT '',
                    amount REAL DEFAULT 0,
                    note TEXT,
                    updated_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,fiscal_year,statement,code1,code2)
                )
            """);

            // Holds one amount per Formulario 101 code. saveForm101Line upserts a single line, and
            // saveForm101 replaces the whole set.
            st.execute("""
                CREATE TABLE IF NOT EXISTS scvs_form101(
                    company_id TEXT NOT NULL,
                    fiscal_year INTEGER NOT NULL,
                    code TEXT NOT NULL,
                    name TEXT,
                    amount REAL DEFAULT 0,
                    updated_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,fiscal_year,code)
                )
            """);

            // Holds at most one import record per company and year. describeForm101Import reads
            // it, and each saveForm101 call overwrites it.
            st.execute("""
                CREATE TABLE IF NOT EXISTS scvs_form101_imports(
                    company_id TEXT NOT NULL,
                    fiscal_year INTEGER NOT NULL,
                    source_file TEXT,
                    imported_count INTEGER DEFAULT 0,
                    imported_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,fiscal_year)
                )
            """);

            // One text document per company, year and doc_type, read and written whole by
            // loadDocument and saveDocument.
            st.execute("""
                CREATE TABLE IF NOT EXISTS scvs_documents(
                    company_id TEXT NOT NULL,
                    fiscal_year INTEGER NOT NULL,
                    doc_type TEXT NOT NULL,
                    content TEXT,
                    updated_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,fiscal_year,doc_type)
                )
            """);
        } catch (SQLException ex) {
            // Any schema failure aborts construction, so no instance exists without its tables.
            throw new IllegalStateException("No fue posible inicializar SCVS.", ex);
        }
    }

    // ====== Balance importado ======
    List<TrialBalanceRow> loadTrialBalance(String companyId, int year) {
        ArrayList<TrialBalanceRow> rows = new ArrayList<>();
        // Rows come back sorted by account_code as text, so "10" sorts before "9". An empty list
        // means nothing was imported for that company and year.
        String sql = "SELECT id,account_code,account_name,debit,credit,balance FROM scvs_trial_balance " +
                "WHERE company_id=? AND fiscal_year=? ORDER BY account_code";
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new TrialBalanceRow(rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getDouble(4), rs.getDouble(5), rs.getDouble(6)));
                }
            }
            return rows;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo leer el balance de comprobación.", ex);
        }
    }

    /**
     * Replaces the stored trial balance for the company and year with the given rows. The id
     * inside each row is not written, so the database assigns new ids on every save.
     */
    void saveTrialBalance(String companyId, int year, List<TrialBalanceRow> rows, String sourceFile) {
        try (Connection con = Database.get().connect()) {
            // Autocommit is off so the delete and every insert commit together at the end; nothing
            // is committed if any step throws before commit.
            con.setAutoCommit(false);
            try (PreparedStatement delete = con.prepareStatement(
                    "DELETE FROM scvs_trial_balance WHERE company_id=? AND fiscal_year=?")) {
                delete.setString(1, companyId);
                delete.setInt(2, year);
                // Deleting first means accounts missing from the new import disappear instead of
                // surviving from an earlier file.
                delete.executeUpdate();
            }
            try (PreparedStatement insert = con.prepareStatement(
                    "INSERT INTO scvs_trial_balance(company_id,fiscal_year,account_code,account_name,debit,credit,balance,source_file,imported_at) VALUES(?,?,?,?,?,?,?,?,?)")) {
                // Every row of one import gets the same imported_at value, taken once before the
                // loop.
                String now = LocalDateTime.now().toString();
                for (TrialBalanceRow row : rows) {
                    insert.setString(1, companyId);
                    insert.setInt(2, year);
                    insert.setString(3, row.accountCode());
                    insert.setString(4, row.name());
                    insert.setDouble(5, row.debit());
                    insert.setDouble(6, row.credit());
                    insert.setDouble(7, row.balance());
                    insert.setString(8, sourceFile);
                    insert.setString(9, now);
                    insert.addBatch();
                }
                // All rows go in one batch. A duplicate account code breaks the UNIQUE constraint,
                // the batch throws, and the commit is never reached.
                insert.executeBatch();
            }
            // Commit only runs after both the delete and the batch have succeeded.
            con.commit();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo guardar el balance importado.", ex);
        }
    }

    // ====== Mapeo cuentas → casilleros ======
    Map<String, ScvsMapping> loadMappings(String companyId, int year, String statement) {
        // Only mappings whose statement column equals the argument exactly are returned.
        // computeScvsValues passes an upper-cased statement, so mappings saved in another case are
        // not found there.
        LinkedHashMap<String, ScvsMapping> mappings = new LinkedHashMap<>();
        String sql = "SELECT account_code,statement,scvs_code,scvs_name FROM scvs_mappings " +
                "WHERE company_id=? AND fiscal_year=? AND statement=?";
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            ps.setString(3, statement);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ScvsMapping m = new ScvsMapping(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
                    // The map is keyed by account code, which is unique for a fixed statement
                    // because of the table's primary key.
                    mappings.put(m.accountCode(), m);
                }
            }
            return mappings;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo leer el mapeo.", ex);
        }
    }

    /**
     * Upserts one account's mapping for one statement. A second call for the same account and
     * statement replaces the code and name instead of adding a row.
     */
    void saveMapping(String companyId, int year, String accountCode, String statement, CatalogRepository.CatalogEntry entry) {
        String sql = """
                INSERT INTO scvs_mappings(company_id,fiscal_year,account_code,statement,scvs_code,scvs_name,updated_at)
                VALUES(?,?,?,?,?,?,?)
                ON CONFLICT(company_id,fiscal_year,account_code,statement) DO UPDATE SET scvs_code=excluded.scvs_code,scvs_name=excluded.scvs_name,updated_at=excluded.updated_at
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            ps.setString(3, accountCode);
            ps.setString(4, statement);
            ps.setString(5, entry.code());
            ps.setString(6, entry.name());
            ps.setString(7, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo guardar el mapeo.", ex);
        }
    }

    /** Copia los mapeos del año anterior al año indicado. */
    int copyMappingsFromPreviousYear(String companyId, int year) {
        // The placeholders follow SQL order: the first two fill the SELECT list (target year,
        // timestamp), the last two fill the WHERE clause (company, source year).
        String sql = """
                INSERT INTO scvs_mappings(company_id,fiscal_year,account_code,statement,scvs_code,scvs_name,updated_at)
                SELECT company_id,?,account_code,statement,scvs_code,scvs_name,? FROM scvs_mappings
                WHERE company_id=? AND fiscal_year=?
                ON CONFLICT(company_id,fiscal_year,account_code,statement) DO UPDATE SET scvs_code=excluded.scvs_code,scvs_name=excluded.scvs_name,updated_at=excluded.updated_at
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, year);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setString(3, companyId);
            // The source is always the directly preceding year; for year 2024 the mappings of 2023
            // are copied, and no earlier year is searched.
            ps.setInt(4, year - 1);
            // Returns the row count the driver reports for the insert-or-update. Existing
            // target-year mappings with the same account and statement take the previous year's
            // code and name.
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron copiar los mapeos del año anterior.", ex);
        }
    }

    // ====== Valores manuales ======
    static String compositeKey(String code1, String code2) {
        // Builds the key loadManualValues uses: ("A", "B") gives "A|B", while ("A", null) and
        // ("A", " ") both give "A". resolveAccount looks codes up directly, so it only sees values
        // stored with an empty second code.
        return code1 + (code2 == null || code2.isBlank() ? "" : "|" + code2);
    }

    /**
     * Upserts one manual amount and its note. The statement is stored as given, while
     * computeScvsValues upper-cases before it reads.
     */
    void saveManualValue(String companyId, int year, String statement, String code1, String code2, double amount, String note) {
        String sql = """
                INSERT INTO scvs_manual_values(company_id,fiscal_year,statement,code1,code2,amount,note,updated_at)
                VALUES(?,?,?,?,?,?,?,?)
                ON CONFLICT(company_id,fiscal_year,statement,code1,code2) DO UPDATE SET amount=excluded.amount,note=excluded.note,updated_at=excluded.updated_at
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            ps.setString(3, statement);
            ps.setString(4, code1);
            // Null becomes '' here because code2 is NOT NULL and part of the primary key; ("A",
            // null) and ("A", "") therefore hit the same row.
            ps.setString(5, code2 == null ? "" : code2);
            ps.setDouble(6, amount);
            // A null or blank note counts as not written by the user in generateEfeDefaults, so
            // that method may later overwrite this EFE value.
            ps.setString(7, note);
            ps.setString(8, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo guardar el valor manual.", ex);
        }
    }

    Map<String, Double> loadManualValues(String companyId, int year, String statement) {
        // No order is kept; callers look values up by the composite key.
        HashMap<String, Double> out = new HashMap<>();
        String sql = "SELECT code1,code2,amount FROM scvs_manual_values WHERE company_id=? AND fiscal_year=? AND statement=?";
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            ps.setString(3, statement);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // compositeKey is applied to the stored pair, so a row with code2 '' appears
                    // under the bare code1.
                    out.put(compositeKey(rs.getString(1), rs.getString(2)), rs.getDouble(3));
                }
            }
            return out;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron leer los valores manuales.", ex);
        }
    }

    // ====== Formulario 101 ======
    void saveForm101Line(String companyId, int year, String code, String name, double amount) {
        // Upserts a single Formulario 101 line without touching the import record, so
        // describeForm101Import keeps showing any earlier import summary.
        String sql = """
                INSERT INTO scvs_form101(company_id,fiscal_year,code,name,amount,updated_at)
                VALUES(?,?,?,?,?,?)
                ON CONFLICT(company_id,fiscal_year,code) DO UPDATE SET name=excluded.name,amount=excluded.amount,updated_at=excluded.updated_at
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            ps.setString(3, code);
            ps.setString(4, name);
            ps.setDouble(5, amount);
            ps.setString(6, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo guardar Formulario 101.", ex);
        }
    }

    Map<String, Form101Line> loadForm101(String companyId, int year) {
        // The LinkedHashMap keeps the text order of ORDER BY code, so callers iterate lines in
        // code order.
        LinkedHashMap<String, Form101Line> out = new LinkedHashMap<>();
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(
                "SELECT code,name,amount FROM scvs_form101 WHERE company_id=? AND fiscal_year=? ORDER BY code")) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Form101Line line = new Form101Line(rs.getString(1), rs.getString(2), rs.getDouble(3));
                    out.put(line.code(), line);
                }
            }
            return out;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo leer Formulario 101.", ex);
        }
    }

    /**
     * Replaces every Formulario 101 line for the company and year with the given map and records
     * the import in one transaction. An empty map clears all lines and records a count of 0.
     */
    void saveForm101(String companyId, int year, Map<String, Double> values, String sourceFile) {
        try (Connection con = Database.get().connect()) {
            // The delete, the line inserts and the import record commit together, so the record's
            // count always matches the rows committed with it.
            con.setAutoCommit(false);
            try (PreparedStatement delete = con.prepareStatement(
                    "DELETE FROM scvs_form101 WHERE company_id=? AND fiscal_year=?")) {
                delete.setString(1, companyId);
                delete.setInt(2, year);
                delete.executeUpdate();
            }
            try (PreparedStatement insert = con.prepareStatement(
                    "INSERT INTO scvs_form101(company_id,fiscal_year,code,name,amount,updated_at) VALUES(?,?,?,?,?,?)")) {
                String now = LocalDateTime.now().toString();
                for (Map.Entry<String, Double> entry : values.entrySet()) {
                    // Names come from the catalog's F101 entries; a code unknown to the catalog is
                    // still saved, with an empty name.
                    String name = catalog.findEntry("F101", entry.getKey()).map(CatalogRepository.CatalogEntry::name).orElse("");
                    insert.setString(1, companyId);
                    insert.setInt(2, year);
                    insert.setString(3, entry.getKey());
                    insert.setString(4, name);
                    insert.setDouble(5, entry.getValue());
                    insert.setString(6, now);
                    insert.addBatch();
                }
                insert.executeBatch();
                // The import record is upserted, so only the latest import per company and year is
                // kept.
                try (PreparedStatement meta = con.prepareStatement(
                        "INSERT INTO scvs_form101_imports(company_id,fiscal_year,source_file,imported_count,imported_at) VALUES(?,?,?,?,?) ON CONFLICT(company_id,fiscal_year) DO UPDATE SET source_file=excluded.source_file,imported_count=excluded.imported_count,imported_at=excluded.imported_at")) {
                    meta.setString(1, companyId);
                    meta.setInt(2, year);
                    meta.setString(3, sourceFile);
                    // The count is the number of map entries passed in, which equals the number of
                    // lines inserted in the same transaction.
                    meta.setInt(4, values.size());
                    meta.setString(5, now);
                    meta.executeUpdate();
                }
            }
            con.commit();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo reemplazar el Formulario 101 importado.", ex);
        }
    }

    /**
     * Builds a short status text. With an import record it returns, for example, "12 casilleros ·
     * balance.xlsx". Without one it counts stored lines: none gives "Sin importar", and 5 gives "5
     * casilleros registrados".
     */
    String describeForm101Import(String companyId, int year) {
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(
                "SELECT source_file,imported_count,imported_at FROM scvs_form101_imports WHERE company_id=? AND fiscal_year=?")) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // A null source_file prints as an empty string, giving a text like "12
                    // casilleros · ".
                    return rs.getInt(2) + " casilleros · " + Objects.toString(rs.getString(1), "");
                }
            }
        } catch (SQLException ignored) {
        }
        // A query error on the import table is swallowed, and control also falls through to here,
        // where loadForm101 still throws if the database cannot be read.
        int manual = loadForm101(companyId, year).size();
        return manual == 0 ? "Sin importar" : manual + " casilleros registrados";
    }

    // ====== EFE comparativo generado desde Formulario 101 actual y anterior ======
    int generateEfeDefaults(String companyId, int year, Map<String, EfeComparisonBuilder.CashflowLine> calculated) {
        // Writes computed cash-flow amounts as manual EFE values unless the user owns the stored
        // value. The code2 filter '' matches how saveManualValue stores single-code values.
        String selectNote = "SELECT note FROM scvs_manual_values WHERE company_id=? AND fiscal_year=? AND statement='EFE' AND code1=? AND code2=''";
        // Statement and code2 are fixed to 'EFE' and '' in the SQL, so only the company, year,
        // code, amount, note and timestamp are bound per line.
        String upsert = "INSERT INTO scvs_manual_values(company_id,fiscal_year,statement,code1,code2,amount,note,updated_at) VALUES(?,?,'EFE',?,'',?,?,?) "
                + "ON CONFLICT(company_id,fiscal_year,statement,code1,code2) DO UPDATE SET amount=excluded.amount,note=excluded.note,updated_at=excluded.updated_at";
        int generated = 0;
        try (Connection con = Database.get().connect()) {
            con.setAutoCommit(false);
            try (PreparedStatement read = con.prepareStatement(selectNote);
                 PreparedStatement write = con.prepareStatement(upsert)) {
                String now = LocalDateTime.now().toString();
                for (Map.Entry<String, EfeComparisonBuilder.CashflowLine> entry : calculated.entrySet()) {
                    String existingNote = null;
                    read.setString(1, companyId);
                    read.setInt(2, year);
                    read.setString(3, entry.getKey());
                    try (ResultSet rs = read.executeQuery()) {
                        if (rs.next()) existingNote = rs.getString(1);
                    }
                    // A value belongs to the user when its note is non-blank and lacks the
                    // AUTO101: prefix. Missing rows, blank or null notes, and earlier AUTO101 rows
                    // are all overwritten.
                    boolean userOwned = existingNote != null && !existingNote.isBlank() && !existingNote.startsWith("AUTO101:");
                    // Skipped lines are not counted in the returned total.
                    if (userOwned) continue;
                    write.setString(1, companyId);
                    write.setInt(2, year);
                    write.setString(3, entry.getKey());
                    write.setDouble(4, entry.getValue().amount());
                    // The note records both years used; for year 2024 it reads "AUTO101: generado
                    // desde 101 2024 y 2023". Its prefix marks the row so later runs may overwrite
                    // it.
                    write.setString(5, "AUTO101: generado desde 101 " + year + " y " + (year - 1));
                    write.setString(6, now);
                    write.addBatch();
                    generated++;
                }
                // Reads run before the batch executes, so each read sees what was stored before
                // this call, not the writes queued so far.
                write.executeBatch();
            }
            con.commit();
            // The result is how many lines were queued for writing, not how many rows the database
            // reports changed.
            return generated;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo guardar el EFE comparativo.", ex);
        }
    }

    // ====== Datos generales ======
    CompanyProfile loadProfile(String companyId, int year) {
        // Every column of the matching row is copied into the map under its database column name,
        // with SQL NULL stored as "". When no row exists, the profile has an empty map rather than
        // null.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        String sql = "SELECT * FROM scvs_profiles WHERE company_id=? AND fiscal_year=?";
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Column names come from the result metadata, so the map also carries
                    // company_id, fiscal_year and updated_at alongside the editable fields.
                    ResultSetMetaData meta = rs.getMetaData();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String name = meta.getColumnName(i);
                        Object value = rs.getObject(i);
                        // Numbers become text through String.valueOf, so a stored capital of 1500
                        // may read back as "1500.0" depending on the value type the driver
                        // returns.
                        values.put(name, value == null ? "" : String.valueOf(value));
                    }
                }
            }
            return new CompanyProfile(companyId, year, values);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron leer los datos generales.", ex);
        }
    }

    /**
     * Upserts the whole profile from a map keyed by column name. Keys that are missing save as ""
     * or 0, so every save overwrites all fields, not only those in the map.
     */
    void saveProfile(String companyId, int year, Map<String, String> v) {
        String sql = """
                INSERT INTO scvs_profiles(company_id,fiscal_year,company_name,address,social_object,registration_date,city,market_scope,has_employees,capital,notes_date,
                accountant_name,accountant_ruc,accountant_registration,accountant_email,accountant_phone,legal_rep_name,legal_rep_address,legal_rep_parish,legal_rep_id,legal_rep_email,legal_rep_phone,
                external_audit,auditor_registration,consolidated,staff_admin,staff_directors,staff_production,staff_other,updated_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                ON CONFLICT(company_id,fiscal_year) DO UPDATE SET company_name=excluded.company_name,address=excluded.address,social_object=excluded.social_object,registration_date=excluded.registration_date,
                city=excluded.city,market_scope=excluded.market_scope,has_employees=excluded.has_employees,capital=excluded.capital,notes_date=excluded.notes_date,accountant_name=excluded.accountant_name,
                accountant_ruc=excluded.accountant_ruc,accountant_registration=excluded.accountant_registration,accountant_email=excluded.accountant_email,accountant_phone=excluded.accountant_phone,
                legal_rep_name=excluded.legal_rep_name,legal_rep_address=excluded.legal_rep_address,legal_rep_parish=excluded.legal_rep_parish,legal_rep_id=excluded.legal_rep_id,
                legal_rep_email=excluded.legal_rep_email,legal_rep_phone=excluded.legal_rep_phone,external_audit=excluded.external_audit,auditor_registration=excluded.auditor_registration,
                consolidated=excluded.consolidated,staff_admin=excluded.staff_admin,staff_directors=excluded.staff_directors,staff_production=excluded.staff_production,staff_other=excluded.staff_other,updated_at=excluded.updated_at
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            // The counter walks the 30 placeholders in the exact column order of the INSERT;
            // adding a column means inserting its key at the matching point in these arrays.
            int i = 1;
            ps.setString(i++, companyId);
            ps.setInt(i++, year);
            for (String key : new String[]{"company_name", "address", "social_object", "registration_date", "city", "market_scope", "has_employees"}) {
                ps.setString(i++, v.getOrDefault(key, ""));
            }
            // Capital is parsed leniently: "1500,50" becomes 1500.5, while "1.500,50" turns into
            // "1.500.50", fails to parse and is stored as 0.
            ps.setDouble(i++, parseAmount(v.get("capital")));
            ps.setString(i++, v.getOrDefault("notes_date", ""));
            for (String key : new String[]{"accountant_name", "accountant_ruc", "accountant_registration", "accountant_email", "accountant_phone",
                    "legal_rep_name", "legal_rep_address", "legal_rep_parish", "legal_rep_id", "legal_rep_email", "legal_rep_phone",
                    "external_audit", "auditor_registration", "consolidated"}) {
                ps.setString(i++, v.getOrDefault(key, ""));
            }
            // Staff counts must be plain integers: " 12 " gives 12, while "3.0", "" or a missing
            // key give 0.
            ps.setInt(i++, parseIntOrZero(v.get("staff_admin")));
            ps.setInt(i++, parseIntOrZero(v.get("staff_directors")));
            ps.setInt(i++, parseIntOrZero(v.get("staff_production")));
            ps.setInt(i++, parseIntOrZero(v.get("staff_other")));
            ps.setString(i++, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron guardar los datos generales.", ex);
        }
    }

    // ====== Documentos ======
    String loadDocument(String companyId, int year, String docType) {
        // Returns "" both when no document exists and when its content is NULL, so callers cannot
        // tell the two apart.
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(
                "SELECT content FROM scvs_documents WHERE company_id=? AND fiscal_year=? AND doc_type=?")) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            ps.setString(3, docType);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Objects.toString(rs.getString(1), "") : "";
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo leer el documento.", ex);
        }
    }

    /**
     * Upserts the whole content of one document type; no earlier content is kept.
     */
    void saveDocument(String companyId, int year, String docType, String content) {
        String sql = """
                INSERT INTO scvs_documents(company_id,fiscal_year,doc_type,content,updated_at) VALUES(?,?,?,?,?)
                ON CONFLICT(company_id,fiscal_year,doc_type) DO UPDATE SET content=excluded.content,updated_at=excluded.updated_at
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, year);
            ps.setString(3, docType);
            ps.setString(4, content);
            ps.setString(5, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo guardar el documento.", ex);
        }
    }

    // ====== Cálculo de valores de casilleros ======
    Map<String, Double> computeScvsValues(String companyId, int year, String statement) {
        // The statement is upper-cased once, and that form is used for mappings, manual values and
        // every catalog lookup.
        String stmt = statement.toUpperCase(Locale.ROOT);
        // Only trial-balance accounts that have a mapping for this statement count; unmapped
        // accounts are skipped below.
        Map<String, ScvsMapping> mappings = loadMappings(companyId, year, stmt);
        HashMap<String, Double> base = new HashMap<>();
        for (TrialBalanceRow row : loadTrialBalance(companyId, year)) {
            ScvsMapping m = mappings.get(row.accountCode());
            if (m == null) continue;
            // The catalog entry's note is the sign marker that applySign reads. A code missing
            // from the catalog gives "", which leaves the balance unchanged.
            String sign = catalog.findEntry(stmt, m.scvsCode()).map(CatalogRepository.CatalogEntry::note).orElse("");
            double signed = applySign(row.balance(), sign);
            // Several accounts can map to one code, and their signed balances are summed; for
            // example 100 and -30 mapped to the same code with marker "P" give 130.
            base.merge(m.scvsCode(), signed, Double::sum);
        }
        // Manual values are keyed with compositeKey, so only single-code entries can override a
        // code in resolveAccount.
        Map<String, Double> manual = loadManualValues(companyId, year, stmt);
        Map<String, CatalogRepository.FormulaEntry> formulas = catalog.formulasFor(stmt);
        HashMap<Integer, String> positionToCode = new HashMap<>();
        // Formulas refer to rows by position (Dn), so this table turns a position back into a
        // code. If two formulas share a position, only one of them is kept.
        for (CatalogRepository.FormulaEntry formula : formulas.values()) positionToCode.put(formula.position(), formula.code());

        HashMap<String, Double> values = new HashMap<>();
        // Every catalog code is resolved with a fresh cycle stack. The shared values map memoizes
        // results, so codes reached earlier through formulas are not computed again.
        for (CatalogRepository.CatalogEntry entry : catalog.catalogFor(stmt)) {
            resolveAccount(entry.code(), base, manual, formulas, positionToCode, values, new HashSet<>());
        }
        return values;
    }

    /**
     * Recomputes every value for the statement on each call; a code missing from the result gives
     * 0.0.
     */
    double getScvsValue(String companyId, int year, String statement, String scvsCode) {
        return computeScvsValues(companyId, year, statement).getOrDefault(scvsCode, 0.0);
    }

    /**
     * Finds a code's value in priority order: a memoized result, then a manual value, then the
     * formula plus the code's own base amount, or the base amount alone. stack holds the codes
     * being resolved on the current path.
     */
    private double resolveAccount(String code, Map<String, Double> base, Map<String, Double> manual,
                                  Map<String, CatalogRepository.FormulaEntry> formulas, Map<Integer, String> positionToCode,
                                  Map<String, Double> values, Set<String> stack) {
        // The memo also holds manual values and finished formula results, so each code is computed
        // once per computeScvsValues call.
        if (values.containsKey(code)) return values.get(code);
        // A manual value wins over both the formula and the mapped balance, even when the formula
        // would give something else.
        if (manual.containsKey(code)) {
            double v = manual.get(code);
            values.put(code, v);
            return v;
        }
        // A code already on the stack is a circular reference: fall back to its base value
        if (!stack.add(code)) return base.getOrDefault(code, 0.0);
        CatalogRepository.FormulaEntry formula = formulas.get(code);
        double value;
        // An empty expression, or one that mentions MAPEO_, means the value comes only from mapped
        // balances.
        if (formula == null || formula.expression() == null || formula.expression().isBlank()
                || formula.expression().toUpperCase(Locale.ROOT).contains("MAPEO_")) {
            value = base.getOrDefault(code, 0.0);
        } else {
            // The base amount is added to the formula result; a code with formula D1+D2 and its
            // own mapped balance of 50 gets D1+D2+50.
            value = evaluateFormula(formula.expression(), base, manual, formulas, positionToCode, values, stack)
                    + base.getOrDefault(code, 0.0);
        }
        // The code leaves the stack before it is memoized, so a later reference from another path
        // reads the memo instead of being treated as a cycle.
        stack.remove(code);
        values.put(code, value);
        return value;
    }

    /** Evalúa fórmulas del catálogo con referencias D<n>, rangos SUM(Dn:Dm) y constantes numéricas. */
    private double evaluateFormula(String expression, Map<String, Double> base, Map<String, Double> manual,
                                   Map<String, CatalogRepository.FormulaEntry> formulas, Map<Integer, String> positionToCode,
                                   Map<String, Double> values, Set<String> stack) {
        // Spaces and every '=' are removed before parsing; " = d3 - sum(d5:d7) + 2 " becomes
        // "D3-SUM(D5:D7)+2", which evaluates to value(D3) - (value(D5)+value(D6)+value(D7)) + 2.
        String expr = expression.toUpperCase(Locale.ROOT).replace(" ", "").replace("=", "");
        double total = 0;
        int i = 0;
        int sign = 1;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            // A sign applies only to the next term and is then reset to plus; two signs in a row
            // keep only the last one.
            if (c == '+') { sign = 1; i++; continue; }
            if (c == '-') { sign = -1; i++; continue; }
            double term;
            // The range form needs digits right after "SUM(D" and after ":D"; non-digits there
            // make parseInt throw NumberFormatException.
            if (expr.startsWith("SUM(D", i)) {
                int colon = expr.indexOf(":D", i + 5);
                int close = expr.indexOf(')', colon + 2);
                // A range with no ":D" or no closing parenthesis ends evaluation and returns the
                // total gathered so far.
                if (colon < 0 || close < 0) break;
                int start = Integer.parseInt(expr.substring(i + 5, colon));
                int end = Integer.parseInt(expr.substring(colon + 2, close));
                term = 0;
                // The bounds may be given in either order; SUM(D7:D5) covers positions 5 to 7, and
                // positions with no formula code add nothing.
                for (int pos = Math.min(start, end); pos <= Math.max(start, end); pos++) {
                    String code = positionToCode.get(pos);
                    if (code != null) term += resolveAccount(code, base, manual, formulas, positionToCode, values, stack);
                }
                i = close + 1;
            } else if (c == 'D') {
                // A single reference reads the digits after D: "D12+1" reads position 12. A D with
                // no digits after it makes parseInt throw NumberFormatException.
                int j = i + 1;
                while (j < expr.length() && Character.isDigit(expr.charAt(j))) j++;
                int pos = Integer.parseInt(expr.substring(i + 1, j));
                String code = positionToCode.get(pos);
                // A position that no formula code holds counts as 0 instead of failing.
                term = code == null ? 0 : resolveAccount(code, base, manual, formulas, positionToCode, values, stack);
                i = j;
            } else if (Character.isDigit(c) || c == '.') {
                // Numeric constants take digits and dots, so "1.5" is read as 1.5; a run like
                // "1.2.3" makes Double.parseDouble throw NumberFormatException.
                int j = i + 1;
                while (j < expr.length() && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) j++;
                term = Double.parseDouble(expr.substring(i, j));
                i = j;
            } else {
                // Any other character, such as '*', '/' or a lone parenthesis, is skipped, and the
                // pending sign stays for the next term; "D1*D2" therefore adds the two values.
                i++;
                continue;
            }
            total += sign * term;
            // Resetting the sign after each term makes "D1-D2+D3" subtract only D2.
            sign = 1;
        }
        return total;
    }

    /**
     * Applies a sign marker to a balance: "N" gives -|amount| and "P" gives |amount|, with case
     * and surrounding spaces ignored. A balance of -150 with "P" gives 150, 200 with "N" gives
     * -200, and any other marker leaves the amount unchanged.
     */
    private double applySign(double amount, String signMarker) {
        if (signMarker == null) return amount;
        return switch (signMarker.trim().toUpperCase(Locale.ROOT)) {
            case "N" -> -Math.abs(amount);
            case "P" -> Math.abs(amount);
            default -> amount;
        };
    }

    // ====== Utilitarios ======
    private static double parseAmount(String raw) {
        try {
            // Commas become dots so "1500,50" parses as 1500.5. Null becomes the text "null",
            // which fails to parse, so null, blank or malformed input all give 0.
            return Double.parseDouble(String.valueOf(raw).replace(",", ".").trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int parseIntOrZero(String raw) {
        try {
            // Only whole numbers after trimming parse. Null becomes "null" and, like "3.5" or "",
            // gives 0.
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * values holds the profile as strings keyed by column name, as loadProfile builds them; an
     * empty map means no row exists for the company and year.
     */
    record CompanyProfile(String companyId, int fiscalYear, Map<String, String> values) {
    }

    /**
     * The id is the database key from loadTrialBalance; saveTrialBalance ignores it when it
     * writes.
     */
    record TrialBalanceRow(long id, String accountCode, String name, double debit, double credit, double balance) {
        String label() {
            // Builds a display line; account 1101 named Caja with balance 1234.5 gives "1101 ·
            // Caja   |   1,234.50", with US grouping and two decimals whatever the default locale.
            return accountCode + " · " + name + "   |   " + String.format(Locale.US, "%,.2f", balance);
        }
    }

    /**
     * statement is the text stored with the mapping, which loadMappings matches exactly against
     * its argument.
     */
    record ScvsMapping(String accountCode, String statement, String scvsCode, String scvsName) {
    }

    /**
     * A Formulario 101 line as loadForm101 returns it; the name may be empty when the catalog did
     * not know the code at import.
     */
    record Form101Line(String code, String name, double amount) {
    }
}
