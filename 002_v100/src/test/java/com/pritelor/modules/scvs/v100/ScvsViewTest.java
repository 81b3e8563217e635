/*
 * Drives ScvsView through JavaFX as a user would, after saving one company in the SRI company
 * repository and picking it in the company combo. Tests import ledger and Form 101 text, map
 * accounts, save manual, ECP, profile and document values, then read back tables, labels and
 * stored data. Controls are found by style class, prompt text, item count or button text, and
 * every change runs on the FX thread through onFx before anything is read. The year spinner picks
 * the period, so data saved under one year is absent in another and returns when switching back.
 */
package com.pritelor.modules.scvs.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.testsupport.FxTestSupport;

import java.nio.file.Files;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScvsViewTest extends FxTestSupport {
    static final String RUC = "0991234567001";
    /**
     * Taken from the clock, so tests of the next and previous year stay relative to the current
     * one.
     */
    static final int YEAR = Year.now().getValue();
    /**
     * The ledger is semicolon separated with decimal commas. Account 1101 appears twice (1500 +
     * 500), and debits and credits both total 9800 across eleven lines and ten accounts.
     */
    static final String LEDGER = """
            Código;Nombre de la cuenta;Debe;Haber
            1101;Caja y bancos;1500,00;0
            1101;Caja y bancos;500,00;0
            1102;Clientes;800,00;0
            1201;Maquinaria;3000,00;0
            2101;Proveedores;0;1200,00
            2201;Préstamo bancario largo plazo;0;1000,00
            3101;Capital social;0;2500,00
            3301;Resultados acumulados;0;100,00
            4101;Ventas;0;5000,00
            5101;Costo de ventas;3000,00;0
            5201;Gastos administrativos;1000,00;0
            """;
    /** Form 101 boxes of the previous and the current year; each year balances assets with liabilities and equity. */
    static final String FORM_PREVIOUS = "311 1.000,00\n315 500,00\n345 3.200,00\n411 900,00\n440 1.500,00\n501 2.000,00\n561 100,00\n598 200,00\n";
    /**
     * The first line is a title rather than a box, and only the 311 line carries a description
     * between the box number and the amount.
     */
    static final String FORM_CURRENT = "FORMULARIO 101\n311 EFECTIVO Y EQUIVALENTES AL EFECTIVO 2.000,00\n315 800,00\n345 3.000,00\n411 1.200,00\n440 1.000,00\n501 2.500,00\n561 100,00\n598 1.000,00\n";
    ScvsView scvs;
    Parent view;

    @BeforeEach
    void openWithACompany() throws Exception {
        new SriCompanyRepository().save(RUC, "Comercial Andina S.A.", null);
        scvs = onFx(() -> new ScvsView(stage));
        view = show(() -> (Parent) scvs.getRoot());
        // Index 0 selects the company saved just above, which the provider test expects to be the
        // combo's only item.
        ComboBox<Object> company = combo(view, c -> "Seleccione una empresa".equals(c.getPromptText()));
        onFx(() -> { company.getSelectionModel().select(0); return null; });
    }

    static Node tab(Node root, String title) {
        // Returns the content node of the tab with that exact title in the first tab pane, and
        // throws NoSuchElementException when no tab matches.
        return FxTestSupport.<TabPane>all(root, ".tab-pane").get(0).getTabs().stream().filter(t -> t.getText().equals(title)).findFirst().orElseThrow().getContent();
    }

    static ComboBox<Object> combo(Node root, Predicate<ComboBox<Object>> which) {
        return FxTestSupport.<ComboBox<Object>>all(root, ".combo-box").stream().filter(which).findFirst().orElseThrow();
    }

    /** A tab's table as text, one list of cell texts a row. */
    static List<List<String>> rows(Node tab) {
        TableView<?> table = (TableView<?>) all(tab, ".table-view").get(0);
        // Reads each cell through the column's getCellData. String.valueOf turns a null cell into
        // the text null, so an empty cell must hold an empty string to compare equal to "".
        return IntStream.range(0, table.getItems().size()).mapToObj(i -> table.getColumns().stream().map(c -> String.valueOf(c.getCellData(i))).toList()).toList();
    }

    /**
     * The status line is found by position as the fifth label in the whole view, so adding a label
     * before it in the layout changes what this returns.
     */
    String status() { return FxTestSupport.<Label>all(view, ".label").get(4).getText(); }

    void setYear(int year) throws Exception {
        Spinner<Integer> spinner = FxTestSupport.<Spinner<Integer>>all(view, ".spinner").get(0);
        onFx(() -> { spinner.getValueFactory().setValue(year); return null; });
    }

    /** The values of a statement, by code, as the Estados tab shows them. */
    Map<String, String> statement(String name) throws Exception {
        Node tab = tab(view, "Estados");
        // In the Estados tab the statement combo is the one with exactly three items. Rows become
        // code (column 0) to value (column 2), and Collectors.toMap throws if a code appears
        // twice.
        onFx(() -> { combo(tab, c -> c.getItems().size() == 3).setValue(name); return null; });
        return rows(tab).stream().collect(Collectors.toMap(row -> row.get(0), row -> row.get(2)));
    }

    void map(String statement, String account, String code) throws Exception {
        Node tab = tab(view, "Mapeo");
        onFx(() -> {
            // The statement is set before the box is looked up, and the box list must then hold
            // the code for that statement, such as 401 under ER.
            combo(tab, c -> c.getItems().equals(List.of("ESF", "ER"))).setValue(statement);
            ComboBox<Object> accounts = combo(tab, c -> "Cuenta del balance".equals(c.getPromptText()));
            accounts.setValue(accounts.getItems().stream().filter(r -> ((FinancialDataSource.TrialBalanceRow) r).accountCode().equals(account)).findFirst().orElseThrow());
            ComboBox<Object> entries = combo(tab, c -> "Casillero SCVS".equals(c.getPromptText()));
            entries.setValue(entries.getItems().stream().filter(e -> ((CatalogRepository.CatalogEntry) e).code().equals(code)).findFirst().orElseThrow());
            return null;
        });
        fire(button(tab, "Guardar mapeo"));
    }

    void importLedgerAndMapIt() throws Exception {
        // Calls importLedger directly with a file written into the test data folder, without going
        // through a file chooser.
        onFx(() -> { scvs.importLedger(Files.writeString(dataDir.resolve("balance.csv"), LEDGER)); return null; });
        // Seven ESF mappings and three ER mappings. The later assertions count on these totals.
        for (String[] m : new String[][]{{"ESF", "1101", "10101"}, {"ESF", "1102", "10102"}, {"ESF", "1201", "10201"}, {"ESF", "2101", "201"}, {"ESF", "2201", "202"},
                {"ESF", "3101", "301"}, {"ESF", "3301", "306"}, {"ER", "4101", "401"}, {"ER", "5101", "501"}, {"ER", "5201", "502"}}) map(m[0], m[1], m[2]);
    }

    void importForm101(int year, String content) throws Exception {
        // The year is set first, so the imported boxes are stored under that year.
        setYear(year);
        onFx(() -> { scvs.importForm101(Files.writeString(dataDir.resolve("f101_" + year + ".txt"), content)); return null; });
    }

    @Test
    void providerOpensTheScreenWithTheActiveCompanies() throws Exception {
        ScvsProvider provider = new ScvsProvider();
        Parent root = show(() -> (Parent) provider.createView(stage));
        assertEquals(List.of(new SriCompanyRepository.Company(RUC, "Comercial Andina S.A.")), combo(root, c -> "Seleccione una empresa".equals(c.getPromptText())).getItems());
        // The screen is expected to have eight tabs.
        assertEquals(8, FxTestSupport.<TabPane>all(root, ".tab-pane").get(0).getTabs().size());
        provider.dispose();
    }

    @Test
    void profileIsSavedAndReloaded() throws Exception {
        List<TextField> fields = all(tab(view, "Datos generales"), ".text-field");
        // Fields are addressed by position in the tab, so the indexes depend on layout order.
        // 2500,50 is typed with a decimal comma.
        onFx(() -> { fields.get(0).setText("Comercial Andina S.A."); fields.get(4).setText("Guayaquil"); fields.get(7).setText("2500,50"); fields.get(23).setText("4"); return null; });
        fire(button(view, "Guardar datos generales"));
        setYear(YEAR - 1);
        // The previous year shows an empty name, so the profile is stored per year.
        assertEquals("", fields.get(0).getText());
        setYear(YEAR);
        // The comma amount comes back as 2500.5 after the year switch reloads it.
        assertEquals(List.of("Comercial Andina S.A.", "Guayaquil", "2500.5", "4"), List.of(fields.get(0).getText(), fields.get(4).getText(), fields.get(7).getText(), fields.get(23).getText()));
    }

    @Test
    void ledgerImportMergesARepeatedAccount() throws Exception {
        onFx(() -> { scvs.importLedger(Files.writeString(dataDir.resolve("balance.csv"), LEDGER)); return null; });
        List<List<String>> balance = rows(tab(view, "Balance"));
        assertEquals(10, balance.size());
        // 1101 shows one merged row of 2000. The balance is debit minus credit, so the 1200 credit
        // of 2101 shows as -1,200.00.
        assertEquals(List.of("1101", "Caja y bancos", "2,000.00", "0.00", "2,000.00"), balance.get(0));
        assertEquals(List.of("2101", "Proveedores", "0.00", "1,200.00", "-1,200.00"), balance.get(3));
        // The summary counts ten rows, matching the merged accounts rather than the eleven data
        // lines in the file.
        assertEquals("Filas importadas: 10 · omitidas: 0 · encabezado detectado en fila 1", status());
    }

    @Test
    void mappingsAreSavedAndCopiedToTheNextYear() throws Exception {
        importLedgerAndMapIt();
        // The last mapping saved was ER, and the table then lists the ER mappings with the catalog
        // name of each box.
        assertEquals(List.of("4101", "ER", "401", "INGRESOS DE ACTIVIDADES ORDINARIAS"), rows(tab(view, "Mapeo")).get(0));
        map("ESF", "1101", "10102");
        // Seven rows equal the ESF mappings alone, so remapping 1101 replaced its mapping rather
        // than adding one, and the table lists only the selected statement.
        assertEquals(7, rows(tab(view, "Mapeo")).size());
        assertEquals("Mapeo guardado: 1101 → 10102", status());
        setYear(YEAR + 1);
        assertTrue(rows(tab(view, "Mapeo")).isEmpty());
        fire(button(view, "Copiar mapeos del año anterior"));
        // All ten mappings of the current year are copied, with 1101 carrying its new box 10102.
        assertEquals("Mapeos copiados del año " + YEAR + ": 10", status());
        assertEquals(List.of("1101", "ESF", "10102", "CUENTAS Y DOCUMENTOS POR COBRAR"), rows(tab(view, "Mapeo")).get(0));
    }

    @Test
    void statementsComeFromMappedBalancesFormulasAndManualOverrides() throws Exception {
        importLedgerAndMapIt();
        Map<String, String> esf = statement("ESF");
        // 101 = 2000 + 800 and 1 = 2800 + 3000. Credits show positive: 201 = 1200, 2 = 1200 +
        // 1000, and 3 = 2500 + 100.
        assertEquals(List.of("2,800.00", "3,000.00", "5,800.00", "1,200.00", "2,200.00", "2,600.00"),
                List.of(esf.get("101"), esf.get("102"), esf.get("1"), esf.get("201"), esf.get("2"), esf.get("3")));
        Map<String, String> er = statement("ER");
        // 401 is the 5000 of sales, and 707 is 5000 - 3000 - 1000 = 1000.
        assertEquals(List.of("5,000.00", "1,000.00"), List.of(er.get("401"), er.get("707")));

        Node estados = tab(view, "Estados");
        // Puts the Estados tab on ESF before the manual code, value and note are typed.
        statement("ESF");
        onFx(() -> { field(estados, "Código").setText("10103"); field(estados, "Valor").setText("700,00"); field(estados, "Nota").setText("Conteo físico"); return null; });
        fire(button(estados, "Guardar valor manual"));
        esf = statement("ESF");
        // The manual 700 for 10103 adds to 101 (2800 + 700 = 3500) and to 1 (5800 + 700 = 6500).
        assertEquals(List.of("700.00", "3,500.00", "6,500.00"), List.of(esf.get("10103"), esf.get("101"), esf.get("1")));
    }

    @Test
    void ecpAmountsAreSavedPerMovementAndComponent() throws Exception {
        Node ecp = tab(view, "ECP");
        TableView<?> table = (TableView<?>) all(ecp, ".table-view").get(0);
        // The amount is saved for the first table row only, which is selected before typing.
        onFx(() -> { table.getSelectionModel().select(0); field(ecp, "Importe").setText("2000"); return null; });
        fire(button(ecp, "Guardar importe ECP"));
        assertEquals(List.of("9901", "CAPITAL SOCIAL", "SALDO REEXPRESADO DEL PERIODO INMEDIATO ANTERIOR", "2,000.00"), rows(ecp).get(0));
        // The second row's amount stays empty, so saving touched only the selected row.
        assertEquals("", rows(ecp).get(1).get(3));
        // A new data source reads the stored value keyed by code and component joined with a bar,
        // under the statement ECP.
        assertEquals(Map.of("9901|CAPITAL SOCIAL", 2000.0), new FinancialDataSource().loadManualValues(RUC, YEAR, "ECP"));
    }

    @Test
    void form101TextImportIsStoredNamedAndEditable() throws Exception {
        importForm101(YEAR, FORM_CURRENT);
        Node form = tab(view, "Formulario 101");
        // FORM_CURRENT has nine lines, of which the title line is not a box.
        assertEquals(9 - 1, rows(form).size());
        assertEquals(List.of("311", "EFECTIVO Y EQUIVALENTES AL EFECTIVO", "2,000.00"), rows(form).get(0));
        assertEquals("8 casilleros · f101_" + YEAR + ".txt", FxTestSupport.<Label>all(form, ".label").stream().map(Label::getText).filter(t -> t.contains("casilleros")).findFirst().orElseThrow());
        onFx(() -> { field(form, "Casillero").setText("316"); field(form, "Valor").setText("150"); return null; });
        fire(button(form, "Guardar casillero"));
        // 316 is not in the imported text, and its name comes from the catalog when it is added by
        // hand.
        assertTrue(rows(form).contains(List.of("316", "INVENTARIOS", "150.00")));
    }

    @Test
    void efeComparisonMatchesTheDeclaredCashVariationAndGeneratesTheEfeValues() throws Exception {
        importForm101(YEAR - 1, FORM_PREVIOUS);
        importForm101(YEAR, FORM_CURRENT);
        Node efe = tab(view, "EFE comparativo");
        fire(button(efe, "Comparar con el año anterior"));
        Map<String, String> lines = rows(efe).stream().collect(Collectors.toMap(row -> row.get(0), row -> row.get(2)));
        // Previous cash (311) is 1000 and current cash is 2000. 9506 and 9507 hold those two
        // figures, and 9505 is their difference of 1000. 9501 + 9502 + 9503 = 1000 + 200 - 200
        // also equals 9505.
        assertEquals(Map.of("9501", "1,000.00", "9502", "200.00", "9503", "-200.00", "9505", "1,000.00", "9506", "1,000.00", "9507", "2,000.00"), lines);
        assertTrue(FxTestSupport.<Label>all(efe, ".label").stream().anyMatch(l -> l.getText().endsWith("variación declarada=1,000.00, flujo calculado=1,000.00.")));

        fire(button(efe, "Generar EFE"));
        // Six values, one per line of the comparison above.
        assertEquals("Valores EFE generados: 6", status());
        // Generated values become part of the EFE statement shown in the Estados tab.
        assertEquals("1,000.00", statement("EFE").get("9505"));
    }

    @Test
    void documentsAreGeneratedWithTheProfileAndTotalsEditedSavedAndReloaded() throws Exception {
        importLedgerAndMapIt();
        List<TextField> profile = all(tab(view, "Datos generales"), ".text-field");
        // Field 0 holds the company name and field 14 the legal representative, both chosen by
        // layout position.
        onFx(() -> { profile.get(0).setText("Comercial Andina S.A."); profile.get(14).setText("María Pérez"); return null; });
        fire(button(view, "Guardar datos generales"));
        Node documents = tab(view, "Documentos");
        ComboBox<Object> kind = combo(documents, c -> c.getItems().size() == 3);
        TextArea text = FxTestSupport.<TextArea>all(documents, ".text-area").get(0);
        // The totals expected in the drafts match the statement figures checked earlier: assets
        // 5800, liabilities 2200, equity 2600 and net profit 1000.
        Map<String, List<String>> expected = Map.of("ACTA_JUNTA", List.of("Comercial Andina S.A.", "Representante legal: María Pérez"),
                "INFORME_GERENCIA", List.of("Total Activo: USD 5,800.00", "Ganancia / (Pérdida) neta del período: USD 1,000.00"),
                "NOTAS", List.of("Razón social: Comercial Andina S.A.", "Total Pasivo: USD 2,200.00", "Total Patrimonio: USD 2,600.00"));
        for (String document : List.of("ACTA_JUNTA", "INFORME_GERENCIA", "NOTAS")) {
            onFx(() -> { kind.setValue(document); return null; });
            fire(button(documents, "Generar borrador"));
            for (String part : expected.get(document)) assertTrue(text.getText().contains(part), document + ": " + part);
            // Edits the draft before saving, so the reload below must return the edited text
            // rather than a regenerated draft.
            onFx(() -> { text.appendText("\nRevisado."); return null; });
            fire(button(documents, "Guardar"));
            String saved = text.getText();
            // Switches to another document kind and back, which reloads the saved text for this
            // kind.
            onFx(() -> { kind.setValue(document.equals("NOTAS") ? "ACTA_JUNTA" : "NOTAS"); kind.setValue(document); return null; });
            assertEquals(saved, text.getText());
        }
    }
}
