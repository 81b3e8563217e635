/*
 * Exercises the manual RDEP view and its repository against the test data directory and database.
 * The tests build a worker matrix by hand, save and reopen drafts, and check validation and run
 * history. They also cover the unsaved-changes guards, the working CSV, consolidation from saved
 * payroll runs, and the three preparation matrices saved as TSV drafts. Each view test opens the
 * view through openFor. openFor registers two companies first, so the company combo has items to
 * select and to switch between. Controls are then reached by tab position, style class and button
 * text.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.testsupport.FxTestSupport;
import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Year;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class RdepManualViewTest extends FxTestSupport {
    /**
     * This is a thirteen-digit company identification. It is reused as the company and in the CSV
     * lines and draft folder paths checked below.
     */
    static final String RUC = "0991234567001";
    /**
     * Payroll periods and draft file names below are built from the current year. The assertions
     * expect the view to pick them up without any year being set.
     */
    static final int YEAR = Year.now().getValue();

    /**
     * Saves the two companies and shows the view. Then, in a single step on the FX thread, it
     * selects the first company and the given origin.
     */
    RdepManualView openFor(String origin) throws Exception {
        new SriCompanyRepository().save(RUC, "Comercial Andina S.A.", null);
        new SriCompanyRepository().save("1790000000001", "Servicios Quito Cía. Ltda.", null);
        RdepManualView view = show(() -> new RdepManualView(stage));
        List<ComboBox<Object>> combos = all(view, ".combo-box");
        onFx(() -> { combos.get(0).setValue(combos.get(0).getItems().get(0)); combos.get(1).setValue(origin); return null; });
        return view;
    }

    /** The content of one of the view's tabs: 1 is the data, 2 the validation, 4 the history. */
    static Node tab(RdepManualView view, int index) { return FxTestSupport.<TabPane>all(view, ".tab-pane").get(0).getTabs().get(index).getContent(); }

    /**
     * The cast is unchecked: the caller names the row type, and the first table found in that tab
     * is returned.
     */
    @SuppressWarnings("unchecked")
    static <T> TableView<T> table(RdepManualView view, int tab) { return (TableView<T>) all(tab(view, tab), ".table-view").get(0); }

    @Test
    void manualMatrixIsEditedSavedReopenedValidatedAndGuardsUnsavedChanges() throws Exception {
        RdepManualView view = openFor("Manual (desde cero)");
        TableView<RdepAnnexRepository.RdepEmployeeRow> workers = table(view, 1);
        // A fresh manual matrix has no workers, so generating reports one blocking error.
        fire(button(view, "Nuevo RDEP manual"));
        fire(button(view, "Generar CSV de trabajo RDEP"));
        assertEquals("Existen 1 error(es) bloqueantes. Revise la pestaña Validación antes de generar.", answer(ButtonType.OK));
        fire(button(view, "Agregar trabajador"));
        // The values are the identification, name, months and gross, in dialog order.
        fill("0912345678", "Ana Torres", "12", "12000");
        fire(button(view, "Agregar trabajador"));
        fill("0923456789", "Luis Vera", "6");
        fire(button(view, "Agregar trabajador"));
        // A third worker that reuses Ana's identification is refused, and the alert ends with the
        // duplicate message.
        fill("0912345678", "Otra Persona");
        assertTrue(answer(ButtonType.OK).endsWith("La identificación ya existe en esta matriz."));
        onFx(() -> { workers.getSelectionModel().select(1); return null; });
        fire(button(tab(view, 1), "Editar seleccionado"));
        // Luis's row is renamed and its gross set to 6000; that value is checked again after
        // reopening.
        fill(null, "Luis Vera Mora", null, "6000");
        onFx(() -> { workers.getSelectionModel().select(0); return null; });
        // Deleting asks for confirmation. The YES answer removes Ana and leaves only the edited
        // Luis row.
        fire(button(tab(view, 1), "Eliminar seleccionado"));
        answer(ButtonType.YES);
        assertEquals(List.of("Luis Vera Mora"), workers.getItems().stream().map(RdepAnnexRepository.RdepEmployeeRow::getFullName).toList());

        fire(button(view, "Guardar borrador manual"));
        assertEquals("Borrador RDEP manual guardado correctamente.", answer(ButtonType.OK));
        fire(button(view, "Nuevo RDEP manual"));
        // Opening after starting a new matrix raises a dialog. Discarding loads the saved draft
        // back, with Luis's gross of 6000.
        fire(button(view, "Abrir borrador manual"));
        fire(button(dialog(), "Descartar cambios"));
        assertEquals(6000.0, workers.getItems().get(0).getGross());

        fire(button(view, "Agregar trabajador"));
        // This worker has a nine-digit identification and no months. Validation then reports no
        // errors but two warnings, and each issue becomes a row of the validation tab.
        fill("123456789", "Sin Meses");
        fire(button(view, "Validar matriz"));
        assertEquals("Validación Fase 1: 0 error(es), 2 advertencia(s).", answer(ButtonType.OK));
        assertEquals(2, table(view, 2).getItems().size());
        // History lists the newest run first: the validation just done, then the saved draft.
        List<String> history = RdepManualViewTest.<RdepAnnexRepository.RunHistoryEntry>table(view, 4).getItems().stream().map(RdepAnnexRepository.RunHistoryEntry::getStatus).toList();
        assertEquals(List.of("VALIDADO", "BORRADOR"), history);

        ComboBox<Object> company = FxTestSupport.<ComboBox<Object>>all(view, ".combo-box").get(0);
        Object first = company.getValue();
        // The change is made through later, not onFx, so the test thread is free to answer the
        // confirmation it raises. Cancelling must restore the earlier company and keep both
        // unsaved workers.
        later(() -> company.setValue(company.getItems().get(1)));
        assertTrue(answer(ButtonType.CANCEL).startsWith("Hay cambios del RDEP manual sin guardar"));
        assertEquals(first, company.getValue());
        assertEquals(2, workers.getItems().size());
    }

    /** What "Generar CSV de trabajo RDEP" does once the file chooser has answered. */
    @Test
    void workingCsvIsWrittenAndRecordedAsAGeneratedRun() throws Exception {
        RdepAnnexRepository store = new RdepAnnexRepository();
        List<RdepAnnexRepository.RdepEmployeeRow> rows = List.of(new RdepAnnexRepository.RdepEmployeeRow("0912345678", "Torres; Ana", 12,
                12000, 12000, 1134, 1000, 460, 999.6, 0, 10866, 0, 3000, 0, 25.5, "nota \"a\""));
        // writeCsv is called directly, so no file chooser is involved. The name contains a
        // semicolon and the note contains quotation marks.
        Path csv = store.writeCsv(dataDir.resolve("salida/rdep.csv"), RUC, YEAR, rows);
        store.saveRun(RUC, YEAR, "GENERADO", "MANUAL", rows, store.validateManualRows(rows), csv);
        assertEquals(RUC + ";" + YEAR + ";0912345678;\"Torres; Ana\";12;12000.00;12000.00;1134.00;1000.00;460.00;999.60;0.00;10866.00;0.00;3000.00;0.00;25.50;\"nota \"\"a\"\"\"",
                Files.readAllLines(csv).get(1));
        RdepAnnexRepository.RunHistoryEntry run = store.loadRunHistory(RUC, YEAR).get(0);
        // The run records one worker, zero warnings from validateManualRows, and the output path
        // in absolute form.
        assertEquals(List.of("GENERADO", 1, 0, csv.toAbsolutePath().toString()), List.of(run.getStatus(), run.getRecords(), run.getWarnings(), run.getOutputPath()));
    }

    @Test
    void payrollConsolidationSumsTheYearKeepsComplementsAndFlagsWorkersWithoutPayroll() throws Exception {
        try (Connection c = Database.get().connect(); Statement st = c.createStatement()) {
            // Ana has payroll in January and February of YEAR and in December of the year before.
            // Luis has no payroll items at all.
            st.execute("INSERT INTO labor_employees VALUES('" + RUC + "','0912345678','Ana Torres'),('" + RUC + "','0923456789','Luis Vera')");
            st.execute("INSERT INTO labor_payroll_runs(id,company_id,period) VALUES(1,'" + RUC + "','" + YEAR + "-01'),(2,'" + RUC + "','" + YEAR + "-02'),(3,'" + RUC + "','" + (YEAR - 1) + "-12')");
            st.execute("INSERT INTO labor_payroll_items(run_id,national_id,gross,net) VALUES(1,'0912345678',1000,900),(2,'0912345678',1000.255,900),(3,'0912345678',5000,4500)");
        }
        RdepManualView view = openFor("Desde Gestión Laboral");
        fire(button(view, "Preparar desde Gestión Laboral"));
        TableView<RdepAnnexRepository.RdepEmployeeRow> workers = table(view, 1);
        RdepAnnexRepository.RdepEmployeeRow ana = workers.getItems().get(0);
        // Only the two runs in YEAR count. Gross is 1000 + 1000.255, shown as 2000.26; net is
        // 1800; months is 2. The prior year's 5000 is left out.
        assertEquals(List.of("Ana Torres", 2, 2000.26, 1800.0), List.of(ana.getFullName(), ana.getMonths(), ana.getGross(), ana.getNet()));
        TableView<RdepAnnexRepository.ValidationIssue> issues = table(view, 2);
        // An employee with no payroll items in the year appears as an ERROR issue.
        assertTrue(issues.getItems().contains(new RdepAnnexRepository.ValidationIssue("ERROR", "0923456789", "No tiene roles guardados en el ejercicio seleccionado.")));

        onFx(() -> { workers.getSelectionModel().select(0); return null; });
        fire(button(view, "Complementarios del seleccionado"));
        // Amounts are entered in dialog order, and "3000,50" with a comma is read as 3000.5.
        fill("150", "3000,50", "0", "-5", "revisado");
        RdepAnnexRepository.RdepEmployeeRow saved = workers.getItems().get(0);
        assertEquals(List.of(150.0, 3000.5, 0.0, "revisado"), List.of(saved.getOtherTaxable(), saved.getPersonalExpenses(), saved.getIncomeTaxWithheld(), saved.getNote()));
    }

    @Test
    void preparationMatricesKeepTheirDraftsAndRefuseABadIdentification() throws Exception {
        RdepManualView view = openFor("Manual (desde cero)");
        TabPane tabs = FxTestSupport.<TabPane>all(view, ".tab-pane").get(0);
        // The preparation matrices are the tab contents of that type, in tab order. They are
        // expected to correspond to REBEFICS, DPT and ADI.
        List<PreparationMatrixPane> matrices = tabs.getTabs().stream().map(Tab::getContent).filter(PreparationMatrixPane.class::isInstance).map(PreparationMatrixPane.class::cast).toList();
        for (int m = 0; m < 3; m++) {
            String code = List.of("REBEFICS", "DPT", "ADI").get(m);
            PreparationMatrixPane matrix = matrices.get(m);
            TextField id = ((ComboBox<?>) all(matrix, ".combo-box").get(0)).getEditor();
            TableView<String[]> rows = FxTestSupport.<TableView<String[]>>all(matrix, ".table-view").get(0);
            // The identification "12" is refused before anything is saved.
            onFx(() -> { id.setText("12"); return null; });
            fire(button(matrix, "Guardar borrador"));
            assertEquals("Ingrese un RUC/identificación válida antes de guardar.", answer(ButtonType.OK));

            onFx(() -> { id.setText(RUC); return null; });
            fire(button(matrix, "Agregar registro"));
            fill("A-1", "Primera\tfila", "x", "EC", "10", "=1+1");
            onFx(() -> { rows.getSelectionModel().select(0); return null; });
            fire(button(matrix, "Editar seleccionado"));
            fill(null, "Editada");
            fire(button(matrix, "Guardar borrador"));
            // Drafts are stored under otros-anexos, then the annex code, then the company, with
            // one TSV file per year.
            assertTrue(Files.exists(dataDir.resolve("otros-anexos/" + code + "/" + RUC + "/" + YEAR + ".tsv")));
            onFx(() -> { rows.getSelectionModel().select(0); return null; });
            fire(button(matrix, "Eliminar seleccionado"));
            // After the row is deleted, opening the draft raises a question answered NO. The saved
            // row, with its edited second column, is back in the table.
            fire(button(matrix, "Abrir borrador"));
            answer(ButtonType.NO);
            assertEquals(1, rows.getItems().size());
            String[] row = rows.getItems().get(0);
            assertEquals(List.of("A-1", "Editada"), List.of(row[0], row[1]));
        }
    }

    @Test
    void unsavedMatrixRowsAreSavedUnderTheYearTheyWereEnteredForWhenTheYearChanges() throws Exception {
        RdepManualView view = openFor("Manual (desde cero)");
        // Tab 5 holds the matrix whose drafts live in the REBEFICS folder checked below.
        PreparationMatrixPane matrix = (PreparationMatrixPane) FxTestSupport.<TabPane>all(view, ".tab-pane").get(0).getTabs().get(5).getContent();
        Spinner<Integer> year = FxTestSupport.<Spinner<Integer>>all(matrix, ".spinner").get(0);
        onFx(() -> { ((ComboBox<?>) all(matrix, ".combo-box").get(0)).getEditor().setText(RUC); return null; });
        fire(button(matrix, "Nuevo trabajo"));
        fire(button(matrix, "Agregar registro"));
        fill("A-1", "Socio");
        // Changing the year while rows are unsaved asks whether to save them. YES writes them
        // under the year they were entered for, not under the new year, and then empties the
        // table.
        later(() -> year.getValueFactory().setValue(YEAR - 1));
        assertTrue(answer(ButtonType.YES).startsWith("Hay cambios sin guardar"));
        Path drafts = dataDir.resolve("otros-anexos/REBEFICS/" + RUC);
        // The file has exactly one line, for the one row entered.
        assertEquals(1, Files.readAllLines(drafts.resolve(YEAR + ".tsv")).size());
        assertFalse(Files.exists(drafts.resolve((YEAR - 1) + ".tsv")));
        assertTrue(FxTestSupport.<TableView<String[]>>all(matrix, ".table-view").get(0).getItems().isEmpty());
    }
}
