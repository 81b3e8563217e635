/*
 * Stores parsed tax declarations in two tables: one header row per imported file, keyed by company
 * and content hash, and one row per box code with its amount. The constructor creates the schema,
 * and each later call opens its own connection. saveImport first rejects a hash already imported
 * for the company, then writes the header and all box values in one transaction. listImports reads
 * the headers back for a year, sumByBox builds month-by-month totals per box code, and
 * deleteImport removes one import. Database failures are rethrown as IllegalStateException with
 * the original cause attached.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.taxengine.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class TaxDeclarationStore {
    /**
     * Mirrors a header row without its sha256 column; importedAt is the LocalDateTime text written
     * by saveImport.
     */
    record ImportRecord(long id, String companyId, String ruc, String formType, int fiscalYear, int fiscalMonth, String sourceFile, String sourcePath, String importedAt) {
        public long getId() { return id; } public String getCompanyId() { return companyId; } public String getRuc() { return ruc; } public String getFormType() { return formType; }
        public int getFiscalYear() { return fiscalYear; } public int getFiscalMonth() { return fiscalMonth; } public String getSourceFile() { return sourceFile; } public String getSourcePath() { return sourcePath; } public String getImportedAt() { return importedAt; }
    }

    /**
     * Every new instance runs the IF NOT EXISTS schema statements, so construction needs a
     * reachable database and fails with IllegalStateException otherwise.
     */
    TaxDeclarationStore() { createSchema(); }

    private void createSchema() {
        try (Connection c = Database.get().connect(); Statement s = c.createStatement()) {
            // UNIQUE(company_id,sha256) lets one file be imported for several companies, but only
            // once for each company.
            s.execute("CREATE TABLE IF NOT EXISTS tax_declaration_imports(\n"
                    + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    company_id TEXT NOT NULL,\n"
                    + "    ruc TEXT,\n"
                    + "    form_type TEXT NOT NULL,\n"
                    + "    fiscal_year INTEGER NOT NULL,\n"
                    + "    fiscal_month INTEGER NOT NULL,\n"
                    + "    source_file TEXT NOT NULL,\n"
                    + "    source_path TEXT NOT NULL,\n"
                    + "    sha256 TEXT NOT NULL,\n"
                    + "    imported_at TEXT NOT NULL,\n"
                    + "    UNIQUE(company_id,sha256)\n"
                    + ")\n");
            // The composite key allows one amount per code within an import.
            s.execute("CREATE TABLE IF NOT EXISTS tax_declaration_values(\n"
                    + "    import_id INTEGER NOT NULL,\n"
                    + "    code TEXT NOT NULL,\n"
                    + "    amount REAL NOT NULL DEFAULT 0,\n"
                    + "    PRIMARY KEY(import_id,code),\n"
                    + "    FOREIGN KEY(import_id) REFERENCES tax_declaration_imports(id) ON DELETE CASCADE\n"
                    + ")\n");
            // Its column order matches the company, year and form filters used by listImports and
            // sumByBox.
            s.execute("CREATE INDEX IF NOT EXISTS idx_tax_import_company_period ON tax_declaration_imports(company_id,fiscal_year,fiscal_month,form_type)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_tax_values_code ON tax_declaration_values(code)");
        } catch (Exception ex) { throw new IllegalStateException("No fue posible preparar la base del análisis tributario", ex); }
    }

    boolean isDuplicate(String companyId, String sha256) {
        try (Connection c=Database.get().connect(); PreparedStatement st=c.prepareStatement("SELECT 1 FROM tax_declaration_imports WHERE company_id=? AND sha256=? LIMIT 1")) {
            st.setString(1,companyId); st.setString(2,sha256); try(ResultSet r=st.executeQuery()){return r.next();}
        } catch(Exception ex){ throw new IllegalStateException("No fue posible verificar duplicados", ex); }
    }

    /**
     * The explicit check gives a readable IllegalArgumentException naming the file, and the unique
     * constraint still rejects a repeat at insert time, which surfaces wrapped in
     * IllegalStateException.
     */
    void saveImport(String companyId, TaxFormParser.ParsedForm parsed) {
        if (isDuplicate(companyId, parsed.getContentHash())) throw new IllegalArgumentException("El archivo ya fue importado para esta empresa: "+parsed.getPath().getFileName());
        try (Connection c=Database.get().connect()) {
            // With autocommit off, the header and its box values are committed together, and an
            // exception before the commit skips it.
            c.setAutoCommit(false);
            long id;
            try (PreparedStatement st=c.prepareStatement("INSERT INTO tax_declaration_imports(company_id,ruc,form_type,fiscal_year,fiscal_month,source_file,source_path,sha256,imported_at)\nVALUES(?,?,?,?,?,?,?,?,?)\n", Statement.RETURN_GENERATED_KEYS)) {
                st.setString(1,companyId); st.setString(2,parsed.getRuc()); st.setString(3,parsed.getFormType()); st.setInt(4,parsed.getFiscalYear()); st.setInt(5,parsed.getFiscalMonth());
                // source_path holds the absolute, normalized path, and imported_at holds local
                // time as ISO text with no zone.
                st.setString(6,parsed.getPath().getFileName().toString()); st.setString(7,parsed.getPath().toAbsolutePath().normalize().toString()); st.setString(8,parsed.getContentHash()); st.setString(9,LocalDateTime.now().toString());
                // The generated id is the foreign key every value row below needs, so a missing
                // key aborts before any value is written.
                st.executeUpdate(); try(ResultSet k=st.getGeneratedKeys()){ if(!k.next()) throw new SQLException("No se obtuvo ID"); id=k.getLong(1); }
            }
            try (PreparedStatement st=c.prepareStatement("INSERT INTO tax_declaration_values(import_id,code,amount) VALUES(?,?,?)")) {
                // Each box becomes one batched row, so a form with 40 boxes is sent as one batch
                // of 40 inserts.
                for (Map.Entry<String,Double> e : parsed.getBoxes().entrySet()) { st.setLong(1,id); st.setString(2,e.getKey()); st.setDouble(3,e.getValue()); st.addBatch(); }
                st.executeBatch();
            }
            c.commit();
        } catch(Exception ex){ throw new IllegalStateException("No fue posible guardar "+parsed.getPath().getFileName()+": "+ex.getMessage(), ex); }
    }

    List<ImportRecord> listImports(String companyId, int year) {
        List<ImportRecord> out=new ArrayList<>();
        // Rows come back ordered by month, then form type, then file name.
        String sql="SELECT id,company_id,ruc,form_type,fiscal_year,fiscal_month,source_file,source_path,imported_at FROM tax_declaration_imports WHERE company_id=? AND fiscal_year=? ORDER BY fiscal_month,form_type,source_file";
        try(Connection c=Database.get().connect(); PreparedStatement st=c.prepareStatement(sql)){st.setString(1,companyId);st.setInt(2,year);try(ResultSet r=st.executeQuery()){while(r.next()) out.add(new ImportRecord(r.getLong(1),r.getString(2),r.getString(3),r.getString(4),r.getInt(5),r.getInt(6),r.getString(7),r.getString(8),r.getString(9)));}}
        catch(Exception ex){throw new IllegalStateException("No fue posible listar declaraciones", ex);}
        return out;
    }

    // Per box code: indexes 0-11 hold each month's amount, index 12 the yearly total.
    Map<String,double[]> sumByBox(String companyId, int year, String formType) {
        // Codes compare as integers, so "99" sorts before "100". If either code is not numeric,
        // the comparison falls back to plain string order.
        Map<String,double[]> result=new TreeMap<>((a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception ex){return a.compareTo(b);}});
        // Amounts are summed per code and month across all imports of that company, year and form,
        // so two files for the same month add together.
        String sql="SELECT v.code,i.fiscal_month,SUM(v.amount)\nFROM tax_declaration_values v JOIN tax_declaration_imports i ON i.id=v.import_id\nWHERE i.company_id=? AND i.fiscal_year=? AND i.form_type=?\nGROUP BY v.code,i.fiscal_month ORDER BY CAST(v.code AS INTEGER),i.fiscal_month\n";
        // Each code gets a 13-slot array, and a month outside 1-12 leaves it all zero. For
        // example, code 302 with 100 in month 1 and 50 in month 3 gives a[0]=100, a[2]=50 and
        // a[12]=150.
        try(Connection c=Database.get().connect(); PreparedStatement st=c.prepareStatement(sql)){st.setString(1,companyId);st.setInt(2,year);st.setString(3,formType);try(ResultSet r=st.executeQuery()){while(r.next()){String code=r.getString(1);int month=r.getInt(2);double[] a=result.computeIfAbsent(code,k->new double[13]);if(month>=1&&month<=12){a[month-1]=r.getDouble(3);a[12]+=r.getDouble(3);}}}}
        catch(Exception ex){throw new IllegalStateException("No fue posible acumular casilleros", ex);}
        return result;
    }

    /**
     * Value rows are deleted before the header in one transaction, and an unknown id deletes
     * nothing and raises no error.
     */
    void deleteImport(long id) {
        try(Connection c=Database.get().connect()){c.setAutoCommit(false);try(PreparedStatement v=c.prepareStatement("DELETE FROM tax_declaration_values WHERE import_id=?");PreparedStatement i=c.prepareStatement("DELETE FROM tax_declaration_imports WHERE id=?")){v.setLong(1,id);v.executeUpdate();i.setLong(1,id);i.executeUpdate();}c.commit();}
        catch(Exception ex){throw new IllegalStateException("No fue posible eliminar la importación", ex);}
    }
}
