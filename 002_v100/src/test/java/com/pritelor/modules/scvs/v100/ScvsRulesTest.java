/*
 * Tests the SCVS rules without the screen: the formula evaluator, how mapped trial-balance
 * accounts and manual values roll up into statement codes, the ledger importer on tab-separated,
 * Windows code page and xlsx files, and the Form 101 box extractor on spreadsheets. Before each
 * test the taxengine.data.dir property points at a fresh temporary folder. The data folder lookup
 * reads that property on each call, so balances, mappings and manual values saved in one test are
 * not seen by the next.
 */
package com.pritelor.modules.scvs.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScvsRulesTest {
    /**
     * JUnit injects a new temporary directory for each test method.
     */
    @TempDir Path dir;

    @BeforeEach
    void useOwnDataFolder() { System.setProperty("taxengine.data.dir", dir.toString()); }

    /**
     * Evaluates a formula against a fixed sheet where A1=2, A2=3, A3=5 and any other reference
     * reads 0. The range sum answers 10 only for A1:A3 and -1 for any other pair, so a range
     * passed with the wrong ends shows up as a distinct result.
     */
    static double eval(String formula) {
        Map<String, Double> cells = Map.of("A1", 2.0, "A2", 3.0, "A3", 5.0);
        return FormulaEvaluator.evaluate(formula, new FormulaEvaluator.FormulaContext() {
            @Override public double cellValue(String reference) { return cells.getOrDefault(reference, 0.0); }
            @Override public double rangeSum(String start, String end) { return start.equals("A1") && end.equals("A3") ? 10 : -1; }
        });
    }

    @Test
    void formulasFollowPrecedenceFunctionsRangesAndGuards() {
        // Expected values traced: 10-3-2 gives 5, which shows left association (right association
        // would give 9). 5/0 yields 0. IF(a1>1,A2,A3) gives 3 only if the lower-case a1 reaches
        // the context as A1: 2>1 selects A2=3, while an unknown reference would read 0 and select
        // A3=5. SUM(A1:A3,4) is the range's 10 plus 4. SUM(A1*2,ROUND(A3,0)) is 4+5. 0.1+0.2=0.3
        // must compare true (1) despite binary rounding, and a blank formula gives 0.
        assertEquals(List.of(7.0, -6.0, 9.0, 5.0, 0.0, 3.0, 1.24, 14.0, 9.0, 1.0, 0.0),
                List.of(eval("1+2*3"), eval("-2*3"), eval("(1+2)*3"), eval("10-3-2"), eval("5/0"), eval("IF(a1>1,A2,A3)"),
                        eval("ROUND(1.236,2)"), eval("SUM(A1:A3,4)"), eval("SUM(A1*2,ROUND(A3,0))"), eval("0.1+0.2=0.3"), eval(" ")));
    }

    @Test
    void signMarkersAndManualOverridesApplyToMappedBalances() {
        FinancialDataSource ds = new FinancialDataSource();
        // The balance column carries the sign: 2101 is a credit of 30 (-30), 2102 a debit of 100,
        // and 1101 a credit of 50 (-50).
        ds.saveTrialBalance("C1", 2026, List.of(new FinancialDataSource.TrialBalanceRow(0, "2101", "Proveedores", 0, 30, -30),
                new FinancialDataSource.TrialBalanceRow(0, "2102", "Anticipos", 100, 0, 100),
                new FinancialDataSource.TrialBalanceRow(0, "1101", "Sobregiro", 0, 50, -50)), "b.csv");
        CatalogRepository catalog = new CatalogRepository();
        ds.saveMapping("C1", 2026, "2101", "ESF", catalog.findEntry("ESF", "201").orElseThrow());
        ds.saveMapping("C1", 2026, "2102", "ESF", catalog.findEntry("ESF", "201").orElseThrow());
        ds.saveMapping("C1", 2026, "1101", "ESF", catalog.findEntry("ESF", "10101").orElseThrow());
        // The statement name is passed in lower case here and in upper case below, and both calls
        // must resolve to the same ESF catalog.
        Map<String, Double> values = ds.computeScvsValues("C1", 2026, "esf");
        // 201 gets 130 = 30 + 100, so the -30 credit counts as +30 under that liability code while
        // the debit keeps its sign. Asset code 10101 keeps the -50 as is. Parents 2 and 1 equal
        // their only mapped child.
        assertEquals(List.of(130.0, 130.0, -50.0, -50.0), List.of(values.get("201"), values.get("2"), values.get("10101"), values.get("1")));

        // A manual value for 101 with an empty fourth argument replaces the computed figure.
        // Parent 1 then shows 999 instead of the -50 that came up through 10101.
        ds.saveManualValue("C1", 2026, "ESF", "101", "", 999, "ajuste");
        // With a non-empty fourth argument the entry must not become the value of box 102, which
        // stays 0.
        ds.saveManualValue("C1", 2026, "ESF", "102", "X", 5, "no es un casillero simple");
        values = ds.computeScvsValues("C1", 2026, "ESF");
        assertEquals(List.of(999.0, 0.0, 999.0), List.of(values.get("101"), values.get("102"), values.get("1")));
    }

    /** The shipped formulas hold no cycle, so the test gives the data source a catalog whose ESF formulas do. */
    @Test
    void aCircularFormulaFallsBackToTheBaseOfTheCodeItReentered() throws Exception {
        // Swaps the private esfFormulas map by reflection. The data source's private catalog field
        // is then set to this instance, so both read the same cyclic formulas.
        CatalogRepository catalog = new CatalogRepository();
        Field formulas = CatalogRepository.class.getDeclaredField("esfFormulas");
        formulas.setAccessible(true);
        formulas.set(catalog, Map.of("1", new CatalogRepository.FormulaEntry("1", 1, "D2"), "101", new CatalogRepository.FormulaEntry("101", 2, "D1+D3"),
                "10101", new CatalogRepository.FormulaEntry("10101", 3, "MAPEO_")));
        FinancialDataSource ds = new FinancialDataSource();
        Field dsCatalog = FinancialDataSource.class.getDeclaredField("catalog");
        dsCatalog.setAccessible(true);
        dsCatalog.set(ds, catalog);
        // Cash of 2000 is mapped to 10101 and 500 is mapped straight to code 1, so code 1 has a
        // base of its own that the cycle can fall back on.
        ds.saveTrialBalance("C1", 2026, List.of(new FinancialDataSource.TrialBalanceRow(0, "1101", "Caja", 2000, 0, 2000),
                new FinancialDataSource.TrialBalanceRow(0, "1900", "Otros", 500, 0, 500)), "b.csv");
        ds.saveMapping("C1", 2026, "1101", "ESF", catalog.findEntry("ESF", "10101").orElseThrow());
        ds.saveMapping("C1", 2026, "1900", "ESF", catalog.findEntry("ESF", "1").orElseThrow());
        Map<String, Double> values = ds.computeScvsValues("C1", 2026, "ESF");
        // 101 must be 2500, which is 10101's 2000 plus code 1's mapped base of 500. Code 1 must be
        // 3000.
        assertEquals(List.of(2500.0, 3000.0), List.of(values.get("101"), values.get("1")));
    }

    @Test
    void ledgerColumnsFallBackByPositionAndAmountsKeepTheirSign() throws Exception {
        // Five data rows: the parenthesised (1.234,50) must read as -1234.5, with dot thousands
        // and comma decimal. 1,234 uses a comma as the thousands mark, and 1.234.567 has several
        // dot groups. The zero row and the row without a code both drop out, yet the summary
        // counts only one omission.
        Path csv = Files.writeString(dir.resolve("b.txt"), "Cuenta\tDetalle\tImporte\n1101\tCaja\t(1.234,50)\n1102\tBancos\t1,234\n1103\tVacía\t0\n\tSin código\t5\n1104\tInventario\t1.234.567\n");
        LedgerImporter.ImportResult result = new LedgerImporter().parseFile(csv);
        assertEquals(List.of(-1234.5, 1234.0, 1234567.0), result.getEntries().stream().map(FinancialDataSource.TrialBalanceRow::balance).toList());
        assertEquals("Filas importadas: 3 · omitidas: 1 · encabezado detectado en fila 1", result.getSummary());
        // b.pdf is never written, yet the call must fail with IllegalArgumentException rather than
        // an I/O error.
        assertThrows(IllegalArgumentException.class, () -> new LedgerImporter().parseFile(dir.resolve("b.pdf")));

        // A Windows code page export with a title row above its header.
        Path windows = Files.write(dir.resolve("b.csv"), "Balance de comprobación 2025\nCódigo;Descripción;Saldo\n1101;Caja;1.500,00\n".getBytes("windows-1252"));
        // The header is found on the second line, below the title. 1.500,00 becomes a balance of
        // 1500, with debit and credit left at 0 when the file has only a balance column.
        assertEquals(List.of(new FinancialDataSource.TrialBalanceRow(0, "1101", "Caja", 0, 0, 1500)), new LedgerImporter().parseFile(windows).getEntries());

        Path xlsx = dir.resolve("b.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            var sheet = workbook.createSheet("Balance");
            var header = sheet.createRow(0);
            for (int c = 0; c < 3; c++) header.createCell(c).setCellValue(new String[]{"Cuenta", "Nombre", "Saldo"}[c]);
            var row = sheet.createRow(1);
            // The account code is stored as a numeric cell, and the row must still come back as
            // the text 1101.
            row.createCell(0).setCellValue(1101);
            row.createCell(1).setCellValue("Caja");
            row.createCell(2).setCellFormula("1000+234.5");
            // evaluateAll stores the formula's cached result in the file, and the importer must
            // read 1234.5 from that cell.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(out);
        }
        assertEquals(List.of(new FinancialDataSource.TrialBalanceRow(0, "1101", "Caja", 0, 0, 1234.5)), new LedgerImporter().parseFile(xlsx).getEntries());
    }

    @Test
    void form101BoxesAreReadFromSpreadsheetNeighboursAndRefusedWhenNoneIsFound() throws Exception {
        Path xlsx = dir.resolve("f101.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            var sheet = workbook.createSheet("101");
            var row = sheet.createRow(0);
            // The label's value sits two columns to the right, past an empty cell.
            row.createCell(0).setCellValue("Casillero 311");
            row.createCell(2).setCellValue("1,500.25");
            var second = sheet.createRow(1);
            second.createCell(0).setCellValue("598");
            // A bare box number with its value in the next cell. The parenthesised amount with a
            // decimal comma must give -200.
            second.createCell(1).setCellValue("(200,00)");
            var grouped = sheet.createRow(2);
            var thousands = workbook.createCellStyle();
            thousands.setDataFormat(workbook.createDataFormat().getFormat("#,##0"));
            // This row holds box/value pairs: cells 0, 2 and 4 hold box numbers 345, 411 and 440.
            // Cells 1, 3 and 5 hold 1234, 1234567 and the text 2.500.000. The values are formatted
            // with thousands grouping, while the box numbers are not.
            for (int c = 0; c < 4; c++) grouped.createCell(c).setCellValue(new double[]{345, 1234, 411, 1234567}[c]);
            grouped.getCell(1).setCellStyle(thousands);
            grouped.getCell(3).setCellStyle(thousands);
            grouped.createCell(4).setCellValue("440");
            grouped.createCell(5).setCellValue("2.500.000");
            workbook.write(out);
        }
        List<CatalogRepository.CatalogEntry> boxes = new CatalogRepository().catalogFor("F101");
        // Only codes from the F101 catalog are looked up, and each maps to the value next to it.
        assertEquals(Map.of("311", 1500.25, "598", -200.0, "345", 1234.0, "411", 1234567.0, "440", 2500000.0), new Form101Extractor().extract(xlsx, boxes).values());
        Path text = Files.writeString(dir.resolve("vacio.xml"), "<formulario><total>10</total></formulario>");
        // A file in which no box is found must raise IOException rather than return an empty
        // result.
        assertThrows(IOException.class, () -> new Form101Extractor().extract(text, boxes));
    }
}
