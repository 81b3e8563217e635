/*
 * Builds the RDEP annex matrix for one company and tax year in one of two ways. It can consolidate
 * the payroll tables together with per-employee complements, or read a manually edited draft
 * stored in its own table. Both kinds of row go through a validation pass, can be exported as
 * semicolon-separated UTF-8 text, and each generation is logged as a run with one history entry.
 * The constructor creates the module's tables before any other call. Every method opens its own
 * connection from Database.get(), so the database is the only shared state. Callers typically load
 * rows, validate them, write the CSV, then call saveRun with the issues and the output path.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.taxengine.core.db.Database;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Consolida roles laborales y complementos del Anexo RDEP. */
final class RdepAnnexRepository {

    /**
     * One matrix line per worker and year. Consolidated rows carry amounts rounded to two
     * decimals, while manual rows carry the values exactly as stored.
     */
    record RdepEmployeeRow(String nationalId, String fullName, int months,
                           double gross, double iessBase, double individualIess,
                           double thirteenth, double fourteenth, double reserve,
                           double otherIncome, double net, double otherTaxable,
                           double personalExpenses, double rebate,
                           double incomeTaxWithheld, String note) {
        public String getNationalId() { return nationalId; } public String getFullName() { return fullName; } public int getMonths() { return months; } public double getGross() { return gross; }
        public double getIessBase() { return iessBase; } public double getIndividualIess() { return individualIess; } public double getThirteenth() { return thirteenth; } public double getFourteenth() { return fourteenth; }
        public double getReserve() { return reserve; } public double getOtherIncome() { return otherIncome; } public double getNet() { return net; } public double getOtherTaxable() { return otherTaxable; }
        public double getPersonalExpenses() { return personalExpenses; } public double getRebate() { return rebate; } public double getIncomeTaxWithheld() { return incomeTaxWithheld; } public String getNote() { return note; }
    }

    /**
     * Severity is one of "ERROR", "ADVERTENCIA" or "OK", and the identifier is empty for issues
     * that concern the whole matrix.
     */
    record ValidationIssue(String severity, String identifier, String message) {}

    /**
     * Mirrors one tax_annex_runs row, with updatedAt kept as the stored ISO-8601 text.
     */
    record RunHistoryEntry(long id, String companyId, int taxYear, String status,
                           String source, int records, int warnings,
                           String outputPath, String updatedAt) {
        public long getId() { return id; } public String getStatus() { return status; } public String getSource() { return source; } public int getRecords() { return records; }
        public int getWarnings() { return warnings; } public String getOutputPath() { return outputPath; } public String getUpdatedAt() { return updatedAt; }
    }

    /**
     * All DDL uses IF NOT EXISTS, so building the repository repeatedly is harmless. A failure
     * surfaces as an IllegalStateException from the constructor.
     */
    RdepAnnexRepository() { createTables(); }

    private void createTables() {
        try (Connection cn = Database.get().connect();
             Statement st = cn.createStatement()) {
            // Runs are generic over annex_code, but this class only ever writes and reads 'RDEP'.
            // Status defaults to 'BORRADOR' when not given.
            st.execute("""
                CREATE TABLE IF NOT EXISTS tax_annex_runs(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,annex_code TEXT NOT NULL,company_id TEXT NOT NULL,tax_year INTEGER NOT NULL,
                  status TEXT NOT NULL DEFAULT 'BORRADOR',source TEXT,records INTEGER DEFAULT 0,warnings INTEGER DEFAULT 0,
                  output_path TEXT,created_at TEXT NOT NULL,updated_at TEXT NOT NULL)
                """);
            // Covers the annex_code, company_id and tax_year filter that loadRunHistory applies.
            st.execute("CREATE INDEX IF NOT EXISTS idx_tax_annex_runs ON tax_annex_runs(annex_code,company_id,tax_year,updated_at)");
            st.execute("""
                CREATE TABLE IF NOT EXISTS tax_annex_history(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,run_id INTEGER NOT NULL,action TEXT NOT NULL,detail TEXT,created_at TEXT NOT NULL,
                  FOREIGN KEY(run_id) REFERENCES tax_annex_runs(id) ON DELETE CASCADE)
                """);
            // Keyed by company, year and national id, so each worker has at most one set of
            // complements per year. saveComplements relies on this key for its upsert.
            st.execute("""
                CREATE TABLE IF NOT EXISTS tax_rdep_complements(
                  company_id TEXT NOT NULL,tax_year INTEGER NOT NULL,national_id TEXT NOT NULL,
                  other_taxable REAL DEFAULT 0,personal_expenses REAL DEFAULT 0,rebate REAL DEFAULT 0,income_tax_withheld REAL DEFAULT 0,
                  note TEXT,updated_at TEXT NOT NULL,PRIMARY KEY(company_id,tax_year,national_id))
                """);
            // Uses the same key as the complements table. A company and year therefore hold one
            // draft, which saveManualRows replaces as a whole.
            st.execute("""
                CREATE TABLE IF NOT EXISTS tax_rdep_manual_rows(
                  company_id TEXT NOT NULL, tax_year INTEGER NOT NULL, national_id TEXT NOT NULL,
                  full_name TEXT NOT NULL, months INTEGER NOT NULL DEFAULT 0,
                  gross REAL DEFAULT 0, iess_base REAL DEFAULT 0, individual_iess REAL DEFAULT 0,
                  thirteenth REAL DEFAULT 0, fourteenth REAL DEFAULT 0, reserve REAL DEFAULT 0,
                  other_income REAL DEFAULT 0, net REAL DEFAULT 0, other_taxable REAL DEFAULT 0,
                  personal_expenses REAL DEFAULT 0, rebate REAL DEFAULT 0, income_tax_withheld REAL DEFAULT 0,
                  note TEXT, updated_at TEXT NOT NULL,
                  PRIMARY KEY(company_id,tax_year,national_id))
                """);
        } catch (Exception ex) { throw new IllegalStateException("No fue posible preparar las tablas de Otros Anexos/RDEP", ex); }
    }

    /**
     * Returns an empty immutable list for a null or blank company without touching the database.
     */
    List<RdepEmployeeRow> loadConsolidatedRows(String companyId, int taxYear) {
        if (companyId == null || companyId.isBlank()) return List.of();
        // The year filter sits inside each CASE rather than in WHERE, so every employee of the
        // company appears even with no payroll that year, with months 0 and zero totals. Items
        // whose run belongs to another company join to a null run, fail the LIKE and add nothing.
        // months counts distinct periods, so two runs in the same period count as one month.
        final String sql = """
            SELECT e.national_id,e.full_name,
                   COUNT(DISTINCT CASE WHEN r.period LIKE ? THEN r.period END) months,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.gross ELSE 0 END),0) gross,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.iess_base ELSE 0 END),0) iess_base,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.individual_iess ELSE 0 END),0) individual_iess,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.thirteenth ELSE 0 END),0) thirteenth,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.fourteenth ELSE 0 END),0) fourteenth,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.reserve ELSE 0 END),0) reserve,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.other_income ELSE 0 END),0) other_income,
                   COALESCE(SUM(CASE WHEN r.period LIKE ? THEN i.net ELSE 0 END),0) net,
                   COALESCE(x.other_taxable,0) other_taxable,COALESCE(x.personal_expenses,0) personal_expenses,
                   COALESCE(x.rebate,0) rebate,COALESCE(x.income_tax_withheld,0) income_tax_withheld,COALESCE(x.note,'') note
              FROM labor_employees e
              LEFT JOIN labor_payroll_items i ON i.national_id=e.national_id
              LEFT JOIN labor_payroll_runs r ON r.id=i.run_id AND r.company_id=e.company_id
              LEFT JOIN tax_rdep_complements x ON x.company_id=e.company_id AND x.tax_year=? AND x.national_id=e.national_id
             WHERE e.company_id=?
             GROUP BY e.national_id,e.full_name,x.other_taxable,x.personal_expenses,x.rebate,x.income_tax_withheld,x.note
             ORDER BY e.full_name,e.national_id
            """;
        final List<RdepEmployeeRow> rows = new ArrayList<>();
        // The pattern is the year followed by "-%", matching periods that begin with that year and
        // a dash.
        final String period = taxYear + "-%";
        try (Connection cn = Database.get().connect(); PreparedStatement ps = cn.prepareStatement(sql)) {
            int p = 1;
            // Nine LIKE placeholders come first (one for months, eight for sums), then the
            // complements year, then the company. Adding a summed column means raising this count,
            // or the later indexes shift.
            for (int i = 0; i < 9; i++) ps.setString(p++, period);
            ps.setInt(p++, taxYear); ps.setString(p, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                // Every amount passes through round2 so sums of many doubles reach the caller with
                // two decimals.
                while (rs.next()) rows.add(new RdepEmployeeRow(rs.getString("national_id"),rs.getString("full_name"),rs.getInt("months"),
                    round2(rs.getDouble("gross")),round2(rs.getDouble("iess_base")),round2(rs.getDouble("individual_iess")),round2(rs.getDouble("thirteenth")),
                    round2(rs.getDouble("fourteenth")),round2(rs.getDouble("reserve")),round2(rs.getDouble("other_income")),round2(rs.getDouble("net")),
                    round2(rs.getDouble("other_taxable")),round2(rs.getDouble("personal_expenses")),round2(rs.getDouble("rebate")),round2(rs.getDouble("income_tax_withheld")),
                    rs.getString("note")));
            }
        } catch (Exception ex) { throw new IllegalStateException("No fue posible consolidar RDEP desde Gestión Laboral", ex); }
        return rows;
    }

    /**
     * Upserts one worker's complements for the year. Each amount is clamped by positiveOrZero, so
     * -5.0 or NaN is stored as 0 while 12.5 stays 12.5. A null note is stored as an empty string.
     */
    void saveComplements(String companyId, int taxYear, String nationalId, double otherTaxable,
                         double personalExpenses, double rebate, double incomeTaxWithheld, String note) {
        // On a key conflict the existing row is kept and every value column plus updated_at is
        // overwritten.
        final String sql = """
            INSERT INTO tax_rdep_complements(company_id,tax_year,national_id,other_taxable,personal_expenses,rebate,income_tax_withheld,note,updated_at)
            VALUES(?,?,?,?,?,?,?,?,?)
            ON CONFLICT(company_id,tax_year,national_id) DO UPDATE SET other_taxable=excluded.other_taxable,
            personal_expenses=excluded.personal_expenses,rebate=excluded.rebate,income_tax_withheld=excluded.income_tax_withheld,
            note=excluded.note,updated_at=excluded.updated_at
            """;
        try (Connection cn = Database.get().connect(); PreparedStatement ps = cn.prepareStatement(sql)) {
            ps.setString(1, companyId); ps.setInt(2, taxYear); ps.setString(3, nationalId);
            ps.setDouble(4, positiveOrZero(otherTaxable)); ps.setDouble(5, positiveOrZero(personalExpenses));
            ps.setDouble(6, positiveOrZero(rebate)); ps.setDouble(7, positiveOrZero(incomeTaxWithheld));
            ps.setString(8, note == null ? "" : note.trim()); ps.setString(9, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (Exception ex) { throw new IllegalStateException("No fue posible guardar complementarios RDEP", ex); }
    }

    /**
     * Carga el borrador manual guardado por empresa y ejercicio.
     *
     * @param companyId identificador de la empresa
     * @param taxYear año fiscal del borrador
     * @return filas manuales guardadas o lista vacía cuando no existe borrador
     */
    List<RdepEmployeeRow> loadManualRows(String companyId, int taxYear) {
        // Unlike the consolidated load, no rounding is applied, and a NULL note comes back as
        // null.
        final String sql = "SELECT * FROM tax_rdep_manual_rows WHERE company_id=? AND tax_year=? ORDER BY full_name,national_id";
        final List<RdepEmployeeRow> rows = new ArrayList<>();
        try (Connection cn = Database.get().connect(); PreparedStatement ps = cn.prepareStatement(sql)) {
            ps.setString(1, companyId);
            ps.setInt(2, taxYear);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new RdepEmployeeRow(rs.getString("national_id"), rs.getString("full_name"),
                            rs.getInt("months"), rs.getDouble("gross"), rs.getDouble("iess_base"),
                            rs.getDouble("individual_iess"), rs.getDouble("thirteenth"), rs.getDouble("fourteenth"),
                            rs.getDouble("reserve"), rs.getDouble("other_income"), rs.getDouble("net"),
                            rs.getDouble("other_taxable"), rs.getDouble("personal_expenses"), rs.getDouble("rebate"),
                            rs.getDouble("income_tax_withheld"), rs.getString("note")));
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible leer el borrador RDEP manual", ex);
        }
        return rows;
    }

    /**
     * Persiste de forma atómica el estado completo de la matriz manual.
     *
     * @param companyId identificador de la empresa
     * @param taxYear año fiscal
     * @param rows filas reemplazantes del borrador
     */
    void saveManualRows(String companyId, int taxYear, List<RdepEmployeeRow> rows) {
        final String delete = "DELETE FROM tax_rdep_manual_rows WHERE company_id=? AND tax_year=?";
        final String insert = """
            INSERT INTO tax_rdep_manual_rows(company_id,tax_year,national_id,full_name,months,gross,iess_base,individual_iess,
              thirteenth,fourteenth,reserve,other_income,net,other_taxable,personal_expenses,rebate,income_tax_withheld,note,updated_at)
              VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """;
        try (Connection cn = Database.get().connect()) {
            // Autocommit is off so the delete and all inserts commit together. Any failure rolls
            // back and the previous draft survives intact.
            cn.setAutoCommit(false);
            try (PreparedStatement psd = cn.prepareStatement(delete); PreparedStatement psi = cn.prepareStatement(insert)) {
                // Deletes the whole draft first. An empty list therefore commits an empty draft
                // for that company and year.
                psd.setString(1, companyId); psd.setInt(2, taxYear); psd.executeUpdate();
                final Set<String> ids = new HashSet<>();
                for (RdepEmployeeRow row : rows) {
                    // Ids are compared after trimming, so "123" and " 123 " count as duplicates.
                    // One bad row aborts the save and the rollback restores the deleted draft.
                    if (row.nationalId() == null || row.nationalId().isBlank() || !ids.add(row.nationalId().trim()))
                        throw new IllegalArgumentException("Identificación vacía o duplicada en la matriz manual");
                    int p = 1;
                    psi.setString(p++, companyId); psi.setInt(p++, taxYear); psi.setString(p++, row.nationalId().trim());
                    psi.setString(p++, row.fullName()); psi.setInt(p++, row.months()); psi.setDouble(p++, row.gross());
                    psi.setDouble(p++, row.iessBase()); psi.setDouble(p++, row.individualIess()); psi.setDouble(p++, row.thirteenth());
                    psi.setDouble(p++, row.fourteenth()); psi.setDouble(p++, row.reserve()); psi.setDouble(p++, row.otherIncome());
                    psi.setDouble(p++, row.net()); psi.setDouble(p++, row.otherTaxable()); psi.setDouble(p++, row.personalExpenses());
                    psi.setDouble(p++, row.rebate()); psi.setDouble(p++, row.incomeTaxWithheld()); psi.setString(p++, row.note());
                    // Each row gets its own timestamp taken when it is bound, not one shared
                    // value.
                    psi.setString(p, LocalDateTime.now().toString()); psi.addBatch();
                }
                // The batch is executed before the commit. If it throws, the inner catch rolls
                // back and rethrows.
                psi.executeBatch(); cn.commit();
            } catch (Exception ex) { cn.rollback(); throw ex; }
        } catch (Exception ex) { throw new IllegalStateException("No fue posible guardar borrador RDEP manual", ex); }
    }

    /**
     * Ejecuta una revisión operativa básica sobre la matriz manual.
     *
     * @param rows matriz editada en la interfaz
     * @return incidencias técnicas encontradas
     */
    List<ValidationIssue> validateManualRows(List<RdepEmployeeRow> rows) {
        final List<ValidationIssue> issues = new ArrayList<>();
        // The empty-input result is an immutable single-element list, unlike validateRdepRows,
        // which returns a mutable one.
        if (rows == null || rows.isEmpty()) return List.of(new ValidationIssue("ERROR", "", "Agregue por lo menos un contribuyente antes de generar la matriz."));
        final Set<String> ids = new HashSet<>();
        for (RdepEmployeeRow row : rows) {
            final String id = trimOrEmpty(row.nationalId());
            // The first occurrence of an id is accepted and each later repeat is flagged. A blank
            // id is reported with an empty identifier.
            if (id.isEmpty() || !ids.add(id))
                issues.add(new ValidationIssue("ERROR", id, "Identificación vacía o duplicada."));
            if (trimOrEmpty(row.fullName()).isEmpty())
                issues.add(new ValidationIssue("ERROR", id, "Falta nombre del trabajador."));
            // Manual rows accept zero months with only a warning, whereas the consolidated check
            // treats zero as an error.
            if (row.months() < 0 || row.months() > 12)
                issues.add(new ValidationIssue("ERROR", id, "Meses deben estar entre 0 y 12."));
            else if (row.months() == 0)
                issues.add(new ValidationIssue("ADVERTENCIA", id, "No se indicaron meses; confirme información manual del ejercicio."));
            if (hasNegativeValues(row))
                issues.add(new ValidationIssue("ERROR", id, "Se ingresaron valores negativos."));
            // Only all-digit ids are length-checked. A 9-digit id warns, 10 or 13 digits pass, and
            // ids containing letters are never checked.
            if (id.matches("\\d+") && id.length() != 10 && id.length() != 13)
                issues.add(new ValidationIssue("ADVERTENCIA", id, "Revise longitud de la identificación."));
        }
        // "OK" is added only when no error or warning was raised. saveRun depends on this to count
        // warnings.
        if (issues.isEmpty()) issues.add(new ValidationIssue("OK", "", "Validación básica de matriz manual satisfactoria."));
        return issues;
    }

    List<ValidationIssue> validateRdepRows(List<RdepEmployeeRow> rows) {
        final List<ValidationIssue> issues = new ArrayList<>();
        if (rows == null || rows.isEmpty()) { issues.add(new ValidationIssue("ERROR","","No existen trabajadores para el año/empresa seleccionados.")); return issues; }
        final Set<String> ids = new HashSet<>();
        for (RdepEmployeeRow row : rows) {
            final String id = trimOrEmpty(row.nationalId());
            // A blank id is not added to the set, so several blank ids each give "without id"
            // rather than a duplicate error.
            if (id.isBlank()) issues.add(new ValidationIssue("ERROR","","Trabajador sin identificación."));
            else if (!ids.add(id)) issues.add(new ValidationIssue("ERROR",id,"Identificación duplicada en la matriz RDEP."));
            if (row.fullName()==null || row.fullName().isBlank()) issues.add(new ValidationIssue("ERROR",id,"Trabajador sin nombres completos."));
            // Zero months means no saved payroll period matched the year. Any count from 1 to 11
            // yields a warning that includes the number.
            if (row.months()==0) issues.add(new ValidationIssue("ERROR",id,"No tiene roles guardados en el ejercicio seleccionado."));
            else if (row.months()<12) issues.add(new ValidationIssue("ADVERTENCIA",id,"Tiene "+row.months()+" mes(es) con rol guardado; revise fecha de ingreso/salida o períodos faltantes."));
            if (hasNegativeValues(row)) issues.add(new ValidationIssue("ERROR",id,"Existen valores negativos en la consolidación; revise roles y complementarios."));
            if (id.matches("\\d+") && id.length()!=10 && id.length()!=13) issues.add(new ValidationIssue("ADVERTENCIA",id,"La identificación numérica no tiene 10 ni 13 dígitos; confirme tipo/documento."));
        }
        // As in the manual check, "OK" appears only when the list is otherwise empty.
        if (issues.isEmpty()) issues.add(new ValidationIssue("OK","","Matriz sin inconsistencias básicas detectadas en Fase 1."));
        return issues;
    }

    long saveRun(String companyId, int taxYear, String status, String source, List<RdepEmployeeRow> rows,
                 List<ValidationIssue> issues, Path outputPath) {
        // Counts every issue that is not "OK", errors included. [ERROR, ADVERTENCIA] gives 2 and
        // [OK] gives 0, and a null issues list would throw here.
        final int warnings = (int) issues.stream().filter(i->!"OK".equals(i.severity())).count();
        final String now = LocalDateTime.now().toString();
        final String sql = "INSERT INTO tax_annex_runs(annex_code,company_id,tax_year,status,source,records,warnings,output_path,created_at,updated_at) VALUES('RDEP',?,?,?,?,?,?,?,?,?)";
        try (Connection cn = Database.get().connect(); PreparedStatement ps = cn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, companyId); ps.setInt(2, taxYear); ps.setString(3, status); ps.setString(4, source);
            // A null row list is recorded as 0 records. The output path is stored absolute, or as
            // NULL when absent.
            ps.setInt(5, rows == null ? 0 : rows.size()); ps.setInt(6, warnings); ps.setString(7, outputPath == null ? null : outputPath.toAbsolutePath().toString()); ps.setString(8, now); ps.setString(9, now); ps.executeUpdate();
            // Falls back to 0 when the driver returns no generated key, and that value is what the
            // history entry and the caller receive.
            final long id; try (ResultSet rs=ps.getGeneratedKeys()){ id=rs.next()?rs.getLong(1):0L; }
            // Uses the same connection, with the status as the action. The detail repeats counts
            // and, if present, the path as given rather than absolute.
            insertHistory(cn,id,status,"Registros="+(rows==null?0:rows.size())+"; incidencias="+warnings+(outputPath==null?"":"; archivo="+outputPath));
            return id;
        } catch (Exception ex) { throw new IllegalStateException("No fue posible guardar historial RDEP", ex); }
    }

    List<RunHistoryEntry> loadRunHistory(String companyId, int taxYear) {
        final List<RunHistoryEntry> result = new ArrayList<>();
        // Newest runs come first by id, capped at 100 rows.
        final String sql = "SELECT * FROM tax_annex_runs WHERE annex_code='RDEP' AND company_id=? AND tax_year=? ORDER BY id DESC LIMIT 100";
        try (Connection cn=Database.get().connect(); PreparedStatement ps=cn.prepareStatement(sql)) {
            ps.setString(1, companyId); ps.setInt(2, taxYear);
            try (ResultSet rs=ps.executeQuery()) { while(rs.next()) result.add(new RunHistoryEntry(rs.getLong("id"),rs.getString("company_id"),rs.getInt("tax_year"),rs.getString("status"),rs.getString("source"),rs.getInt("records"),rs.getInt("warnings"),rs.getString("output_path"),rs.getString("updated_at"))); }
        } catch (Exception ex) { throw new IllegalStateException("No fue posible cargar historial RDEP", ex); }
        return result;
    }

    Path writeCsv(Path output, String companyId, int taxYear, List<RdepEmployeeRow> rows) throws Exception {
        // Creates missing parent directories of the absolute path before opening the file.
        Files.createDirectories(output.toAbsolutePath().getParent());
        // Files.newBufferedWriter with no options creates the file or truncates an existing one.
        try (BufferedWriter w=Files.newBufferedWriter(output,StandardCharsets.UTF_8)) {
            // Eighteen header columns. Their order must match the join on the next line column for
            // column.
            w.write("RUC_EMPRESA;EJERCICIO;IDENTIFICACION;NOMBRE;MESES_CON_ROL;INGRESOS_ROL;BASE_IESS;APORTE_PERSONAL_IESS;DECIMO_13;DECIMO_14;FONDOS_RESERVA;OTROS_INGRESOS_ROL;NETO_ROL;OTROS_GRAVADOS_COMPLEMENTARIOS;GASTOS_PERSONALES;REBAJA;RETENCION_IR;NOTA\n");
            // Text fields go through escapeCsv and amounts through format2, so 3.1 is written as
            // "3.10". Each record ends with a bare "\n".
            for (RdepEmployeeRow r : rows) w.write(String.join(";",escapeCsv(companyId),Integer.toString(taxYear),escapeCsv(r.nationalId()),escapeCsv(r.fullName()),Integer.toString(r.months()),format2(r.gross()),format2(r.iessBase()),format2(r.individualIess()),format2(r.thirteenth()),format2(r.fourteenth()),format2(r.reserve()),format2(r.otherIncome()),format2(r.net()),format2(r.otherTaxable()),format2(r.personalExpenses()),format2(r.rebate()),format2(r.incomeTaxWithheld()),escapeCsv(r.note()))+"\n");
        }
        return output;
    }

    private static void insertHistory(Connection cn,long runId,String action,String detail) throws SQLException {
        try(PreparedStatement ps=cn.prepareStatement("INSERT INTO tax_annex_history(run_id,action,detail,created_at) VALUES(?,?,?,?)")){ps.setLong(1,runId);ps.setString(2,action);ps.setString(3,detail);ps.setString(4,LocalDateTime.now().toString());ps.executeUpdate();}
    }
    /**
     * Checks all twelve amounts but not months, which each validator checks on its own.
     */
    private static boolean hasNegativeValues(RdepEmployeeRow r){return r.gross()<0||r.iessBase()<0||r.individualIess()<0||r.thirteenth()<0||r.fourteenth()<0||r.reserve()<0||r.otherIncome()<0||r.net()<0||r.otherTaxable()<0||r.personalExpenses()<0||r.rebate()<0||r.incomeTaxWithheld()<0;}
    private static String trimOrEmpty(String value){return value==null?"":value.trim();}
    /**
     * NaN, infinities, zero and negatives all become 0.
     */
    private static double positiveOrZero(double value){return Double.isFinite(value)&&value>0?value:0d;}
    /**
     * Scales by 100 and uses Math.round, so 12.346 becomes 1234.6, then 1235, then 12.35.
     */
    private static double round2(double value){return Math.round(value*100.0)/100.0;}
    /**
     * Locale.US fixes a dot as the decimal mark whatever the default locale is, after rounding to
     * two places.
     */
    private static String format2(double value){return String.format(Locale.US,"%.2f",round2(value));}
    /**
     * CR and LF become spaces first so a record never spans lines. A value containing ";", a quote
     * or "," is quoted with inner quotes doubled, so x;y becomes "x;y" and a"b becomes "a""b".
     */
    private static String escapeCsv(String value){final String s=value==null?"":value.replace("\r"," ").replace("\n"," ");return s.contains(";")||s.contains("\"")||s.contains(",")?"\""+s.replace("\"","\"\"")+"\"":s;}
}
