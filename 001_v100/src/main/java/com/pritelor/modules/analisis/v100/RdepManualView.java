/*
 * Builds a JavaFX panel for preparing an RDEP matrix for one company and fiscal year. Rows are
 * either typed in by hand or loaded from saved payroll roles ("Gestión Laboral"). The matrix can
 * then be validated, saved as a draft and exported as a working CSV, and every save, validation or
 * export is recorded as a run in a per-company, per-year history. The working matrix lives in the
 * `workers` list; each table only gets a fresh observable copy of it, so every change re-sets the
 * table items. Changing company, year or origin resets the matrix, but the `dirty` flag first
 * triggers a save/discard/cancel prompt. The snapshot fields let a cancelled change put the
 * previous selection back. All loading, validation and writing go through `store`.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.File;
import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Extends BorderPane: the header with the company, year and origin selectors sits on top, and a
 * tab pane fills the centre. Besides the RDEP tabs, three more tabs each embed a
 * PreparationMatrixPane built with the stage and a module code.
 */
final class RdepManualView extends BorderPane {
    private final Stage stage;
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    private final RdepAnnexRepository store = new RdepAnnexRepository();
    private final ComboBox<SriCompanyRepository.Company> companyBox = new ComboBox<>();
    /**
     * The allowed years run from 2020 to the year after the current one, and the initial value is
     * the current year.
     */
    private final Spinner<Integer> yearSpinner = new Spinner<>(2020, Year.now().getValue() + 1, Year.now().getValue());
    private final TableView<RdepAnnexRepository.RdepEmployeeRow> workerTable = new TableView<>();
    private final TableView<RdepAnnexRepository.ValidationIssue> validationTable = new TableView<>();
    private final TableView<RdepAnnexRepository.RunHistoryEntry> historyTable = new TableView<>();
    private final Label statusLabel = new Label("Seleccione empresa y ejercicio para preparar RDEP.");
    private final Label noticeLabel = new Label("FASE 1 TEST · La salida actual es una matriz de trabajo, no el XML oficial del SRI.");
    /**
     * This is the working matrix itself. Methods replace it with a new list on each reset or load,
     * so no outside list is ever shared with it.
     */
    private List<RdepAnnexRepository.RdepEmployeeRow> workers = new ArrayList<>();
    private final ComboBox<String> originBox = new ComboBox<>();
    /**
     * Set by any manual edit or by starting a new matrix, and cleared after a save, load or
     * context reset. While it is true, confirmDiscardChanges prompts before the matrix is thrown
     * away.
     */
    private boolean dirty = false;
    /**
     * Holds the context key ("companyId/year/origin") the current matrix was started or loaded
     * under, or "" before any. saveManualDraft uses it to save under the original company and year
     * after the boxes have already moved on.
     */
    private String lastContextKey = "";
    /**
     * Holds the last accepted selection, kept so onCompanyOrYearChanged can put the boxes back
     * when the user cancels a change.
     */
    private SriCompanyRepository.Company selectedCompany;
    private Integer selectedYear;
    private String selectedOrigin;
    /**
     * Stays true while the boxes are being set back programmatically, so the change handlers they
     * fire return at once instead of prompting again.
     */
    private boolean restoring = false;

    /**
     * Builds the layout before loading companies, so the selectors and their handlers exist first.
     * At that point the company box has no value, so nothing is reselected.
     */
    RdepManualView(Stage stage) {
        this.stage = stage;
        buildLayout();
        refreshCompanies();
    }

    /**
     * The fresh list from listActive replaces the items. The previous choice is then found again
     * by primaryId, so the box holds the matching object from the new list. Setting the value can
     * fire the box's action handler and so run onCompanyOrYearChanged.
     */
    void refreshCompanies() {
        String previousId = companyBox.getValue() == null ? "" : companyBox.getValue().primaryId();
        companyBox.getItems().setAll(companyRepository.listActive());
        if (!previousId.isBlank()) companyBox.getItems().stream().filter(c -> previousId.equals(c.primaryId())).findFirst().ifPresent(companyBox::setValue);
    }

    private void buildLayout() {
        VBox header = new VBox(10);
        header.setPadding(new Insets(22, 24, 8, 24));
        Label title = new Label("Otros Anexos · RDEP"); title.getStyleClass().add("page-title"); title.setStyle("-fx-font-size: 22px;");
        Label subtitle = new Label("Prepare RDEP desde cero (modo manual) o consolide roles desde Gestión Laboral. Los borradores manuales son independientes de Nómina."); subtitle.setWrapText(true); subtitle.getStyleClass().add("page-subtitle");
        HBox controls = new HBox(10); controls.setAlignment(Pos.CENTER_LEFT);
        companyBox.setPrefWidth(430.0); companyBox.setPromptText("Seleccione empresa");
        yearSpinner.setPrefWidth(120.0);
        Button refresh = new Button("Refrescar empresas"); refresh.setOnAction(e -> refreshCompanies());
        originBox.getItems().setAll("Manual (desde cero)", "Desde Gestión Laboral"); originBox.setValue("Manual (desde cero)"); originBox.setPrefWidth(210.0);
        controls.getChildren().addAll(new Label("Empresa"), companyBox, new Label("Ejercicio"), yearSpinner, new Label("Origen"), originBox, refresh);
        noticeLabel.setWrapText(true); noticeLabel.getStyleClass().add("muted");
        header.getChildren().addAll(title, subtitle, controls, noticeLabel);
        setTop(header);
        TabPane tabs = new TabPane(); tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Building the tabs also runs buildRdepDataTab, which registers the origin listener that
        // enables and disables the buttons. This happens after originBox already got its default
        // value, which is why that method sets the initial disabled state by hand.
        tabs.getTabs().addAll(new Tab("Inicio", buildHomeTab()), new Tab("RDEP · Datos", buildRdepDataTab()), new Tab("Validación", buildValidationTab()), new Tab("Generación", buildGenerationTab()), new Tab("Historial", buildHistoryTab()), new Tab("REBEFICS", new PreparationMatrixPane(stage, "REBEFICS")), new Tab("Declaración Patrimonial", new PreparationMatrixPane(stage, "DPT")), new Tab("ADI", new PreparationMatrixPane(stage, "ADI")));
        setCenter(tabs);
        // The change handlers are attached only after every control is built and given its default
        // value. Because of this, setting up the layout never runs a context reset.
        companyBox.setOnAction(e -> onCompanyOrYearChanged());
        // While an arrow is held the spinner repeats its step until the release, which a prompt
        // opened inside the press would swallow, so a year picked with the mouse is taken there.
        yearSpinner.valueProperty().addListener((obs, o, n) -> { if (!yearSpinner.isPressed()) onCompanyOrYearChanged(); });
        yearSpinner.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> { if (!yearSpinner.getValue().equals(selectedYear)) onCompanyOrYearChanged(); });
        originBox.setOnAction(e -> onCompanyOrYearChanged());
    }

    private Node buildHomeTab() {
        VBox box = new VBox(14); box.setPadding(new Insets(18, 24, 24, 24));
        FlowPane cards = new FlowPane(14, 14); cards.setAlignment(Pos.TOP_LEFT);
        cards.getChildren().addAll(
                buildModuleCard("RDEP", "FASE 1 DISPONIBLE · v0.1.0", "Cree una matriz manual por empresa y ejercicio o consolide trabajadores y roles de Gestión Laboral. Permite revisión, guardado de borrador, validación básica y CSV de trabajo.", true),
                buildModuleCard("REBEFICS", "BORRADOR MANUAL TEST", "Matriz de integrantes societarios, porcentajes y beneficiarios finales. Guardar, editar y exportar CSV; XML oficial pendiente.", true),
                buildModuleCard("Declaración Patrimonial · DPT", "BORRADOR MANUAL TEST", "Matriz de activos y pasivos patrimoniales. Guardar y exportar CSV; no equivale a declaración oficial.", true),
                buildModuleCard("ADI · Dividendos", "BORRADOR MANUAL TEST", "Matriz de dividendos y utilidades para preparar el anexo. No genera XML oficial.", true));
        Label info = new Label("RDEP Fase 1 no genera todavía el XML oficial. Puede trabajarse sin Gestión Laboral mediante la modalidad Manual (desde cero). La salida es una matriz CSV de trabajo para revisión."); info.setWrapText(true); info.getStyleClass().add("info-panel");
        box.getChildren().addAll(cards, info);
        return wrapInScroll(box);
    }

    /**
     * The `active` flag picks the status marker, and every call in this class passes true. The
     * eyebrow subtitle is added above the title.
     */
    private Node buildModuleCard(String name, String subtitle, String description, boolean active) {
        VBox c = new VBox(8); c.setPadding(new Insets(16)); c.setPrefWidth(350.0); c.setMinHeight(180.0); c.getStyleClass().add("module-card");
        Label t = new Label(name); t.getStyleClass().add("card-title");
        Label s = new Label(subtitle); s.getStyleClass().add("eyebrow");
        Label d = new Label(description); d.setWrapText(true);
        Label m = new Label(active ? "✓ LISTO PARA PRUEBAS" : "○ PRÓXIMA FASE"); m.getStyleClass().add("muted");
        c.getChildren().addAll(s, t, d, m); return c;
    }

    private Node buildRdepDataTab() {
        setupWorkerColumns();
        VBox box = new VBox(10); box.setPadding(new Insets(14, 24, 24, 24));
        FlowPane actions = new FlowPane(8, 8);
        Button btnNewManual = new Button("Nuevo RDEP manual"); btnNewManual.getStyleClass().add("primary-button"); btnNewManual.setOnAction(e -> startNewManualRdep());
        Button btnAddWorker = new Button("Agregar trabajador"); btnAddWorker.setOnAction(e -> showWorkerDialog(null));
        Button btnEditWorker = new Button("Editar seleccionado"); btnEditWorker.setOnAction(e -> showWorkerDialog(workerTable.getSelectionModel().getSelectedItem()));
        Button btnDeleteWorker = new Button("Eliminar seleccionado"); btnDeleteWorker.setOnAction(e -> removeSelectedWorker());
        Button btnSaveDraft = new Button("Guardar borrador manual"); btnSaveDraft.getStyleClass().add("primary-button"); btnSaveDraft.setOnAction(e -> saveManualDraftWithMessage());
        Button btnOpenDraft = new Button("Abrir borrador manual"); btnOpenDraft.setOnAction(e -> openManualDraft());
        Button prepare = new Button("Preparar desde Gestión Laboral"); prepare.setOnAction(e -> prepareFromLabor(true));
        Button complementary = new Button("Complementarios del seleccionado"); complementary.setOnAction(e -> openComplementaryDialog());
        actions.getChildren().addAll(btnNewManual, btnAddWorker, btnEditWorker, btnDeleteWorker, btnSaveDraft, btnOpenDraft, prepare, complementary);
        // Manual mode enables the six editing and draft buttons and disables the payroll-based
        // ones, and the other mode does the reverse. The listener also runs when a cancelled
        // change restores the previous origin, so the buttons follow the box.
        originBox.valueProperty().addListener((obs, oldV, newV) -> {
            boolean manual = isManualMode();
            for (Button b : List.of(btnNewManual, btnAddWorker, btnEditWorker, btnDeleteWorker, btnSaveDraft, btnOpenDraft)) b.setDisable(!manual);
            prepare.setDisable(manual);
            complementary.setDisable(manual);
        });
        // The listener only reacts to later changes, and the default origin is Manual. These two
        // lines therefore apply the manual-mode state at startup.
        prepare.setDisable(true);
        complementary.setDisable(true);
        statusLabel.setWrapText(true); statusLabel.getStyleClass().add("info-panel");
        VBox.setVgrow(workerTable, Priority.ALWAYS);
        box.getChildren().addAll(actions, statusLabel, workerTable);
        return box;
    }

    private void setupWorkerColumns() {
        // Returns early when columns already exist, so a repeated call does not add a second set
        // of columns.
        if (!workerTable.getColumns().isEmpty()) return;
        workerTable.getColumns().addAll(
                makeColumn("Identificación", RdepAnnexRepository.RdepEmployeeRow::getNationalId, 125),
                makeColumn("Trabajador", RdepAnnexRepository.RdepEmployeeRow::getFullName, 220),
                makeColumn("Meses", RdepAnnexRepository.RdepEmployeeRow::getMonths, 65),
                makeMoneyColumn("Ingresos rol", RdepAnnexRepository.RdepEmployeeRow::getGross),
                makeMoneyColumn("Base IESS", RdepAnnexRepository.RdepEmployeeRow::getIessBase),
                makeMoneyColumn("Aporte personal", RdepAnnexRepository.RdepEmployeeRow::getIndividualIess),
                makeMoneyColumn("13ro", RdepAnnexRepository.RdepEmployeeRow::getThirteenth),
                makeMoneyColumn("14to", RdepAnnexRepository.RdepEmployeeRow::getFourteenth),
                makeMoneyColumn("Fondos", RdepAnnexRepository.RdepEmployeeRow::getReserve),
                makeMoneyColumn("Otros gravados", RdepAnnexRepository.RdepEmployeeRow::getOtherTaxable),
                makeMoneyColumn("Retención IR", RdepAnnexRepository.RdepEmployeeRow::getIncomeTaxWithheld));
        // With the unconstrained policy each column keeps its preferred width, and the table
        // scrolls sideways instead of squeezing the eleven columns.
        workerTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private Node buildValidationTab() {
        // The validation columns read the severity, identifier and message accessors of each
        // issue. The severity text is also what validateMatrix and generateCsv count as "ERROR" or
        // "ADVERTENCIA".
        if (validationTable.getColumns().isEmpty()) {
            validationTable.getColumns().addAll(
                    makeColumn("Estado", RdepAnnexRepository.ValidationIssue::severity, 110),
                    makeColumn("Identificación", RdepAnnexRepository.ValidationIssue::identifier, 130),
                    makeColumn("Detalle", RdepAnnexRepository.ValidationIssue::message, 720));
        }
        VBox box = new VBox(10); box.setPadding(new Insets(14, 24, 24, 24));
        // This button passes true, so every validation run from here is also stored as a run in
        // the history.
        Button validate = new Button("Validar matriz"); validate.getStyleClass().add("primary-button"); validate.setOnAction(e -> validateMatrix(true));
        VBox.setVgrow(validationTable, Priority.ALWAYS);
        box.getChildren().addAll(validate, validationTable); return box;
    }

    private Node buildGenerationTab() {
        VBox box = new VBox(12); box.setPadding(new Insets(20, 24, 24, 24));
        Label title = new Label("Generación · Fase 1"); title.getStyleClass().add("section-title");
        Label text = new Label("Exporta una matriz CSV auditable para revisión. No se etiqueta como archivo oficial RDEP hasta incorporar y validar el esquema vigente del SRI.");
        text.setWrapText(true);
        Button generate = new Button("Generar CSV de trabajo RDEP"); generate.getStyleClass().add("primary-button"); generate.setOnAction(e -> generateCsv());
        box.getChildren().addAll(title, text, generate);
        return box;
    }

    private Node buildHistoryTab() {
        if (historyTable.getColumns().isEmpty()) {
            historyTable.getColumns().addAll(
                    makeColumn("ID", RdepAnnexRepository.RunHistoryEntry::getId, 70),
                    makeColumn("Estado", RdepAnnexRepository.RunHistoryEntry::getStatus, 110),
                    makeColumn("Fuente", RdepAnnexRepository.RunHistoryEntry::getSource, 180),
                    makeColumn("Registros", RdepAnnexRepository.RunHistoryEntry::getRecords, 90),
                    makeColumn("Incidencias", RdepAnnexRepository.RunHistoryEntry::getWarnings, 90),
                    makeColumn("Archivo", RdepAnnexRepository.RunHistoryEntry::getOutputPath, 430),
                    makeColumn("Actualizado", RdepAnnexRepository.RunHistoryEntry::getUpdatedAt, 180));
        }
        VBox box = new VBox(10); box.setPadding(new Insets(14, 24, 24, 24));
        Button refresh = new Button("Refrescar historial"); refresh.setOnAction(e -> refreshHistory());
        VBox.setVgrow(historyTable, Priority.ALWAYS); box.getChildren().addAll(refresh, historyTable);
        return box;
    }

    /**
     * Compares the box against the literal item text, so this check depends on that label never
     * changing in the origin list.
     */
    private boolean isManualMode() {
        return "Manual (desde cero)".equals(originBox.getValue());
    }

    /**
     * Yields "" when no company is chosen, and "id/year/origin" otherwise. For example, company
     * "ABC" in year 2024 in manual mode gives "ABC/2024/Manual (desde cero)".
     */
    private String currentContextKey() {
        return companyBox.getValue() == null ? "" : companyBox.getValue().primaryId() + "/" + yearSpinner.getValue() + "/" + originBox.getValue();
    }

    /**
     * Returns true when the caller may drop the current matrix. That is the case when nothing is
     * dirty, when "Descartar" is chosen, or when "Guardar" is chosen and the save succeeds.
     * Cancelling or closing the alert, or a failed save, returns false.
     */
    private boolean confirmDiscardChanges() {
        if (!dirty) return true;
        ButtonType save = new ButtonType("Guardar", ButtonBar.ButtonData.YES);
        ButtonType discard = new ButtonType("Descartar cambios", ButtonBar.ButtonData.NO);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Hay cambios del RDEP manual sin guardar. ¿Desea guardar el borrador antes de continuar?", save, discard, ButtonType.CANCEL);
        if (stage != null) alert.initOwner(stage); alert.setHeaderText("RDEP manual · Cambios pendientes");
        ButtonType answer = alert.showAndWait().orElse(ButtonType.CANCEL);
        if (answer.getButtonData() == ButtonBar.ButtonData.YES) return saveManualDraft();
        return answer.getButtonData() == ButtonBar.ButtonData.NO;
    }

    /**
     * Runs for every company, year or origin change. If the user refuses to discard changes, it
     * sets the three boxes back to the snapshot under the `restoring` guard. Otherwise it accepts
     * the new selection, clears the matrix and validation, resets `dirty` and the context key, and
     * reloads history.
     */
    private void onCompanyOrYearChanged() {
        if (restoring) return;
        if (!confirmDiscardChanges()) {
            restoring = true;
            // The snapshot year can still be null if no change was ever accepted, so the spinner
            // is only set when a year exists. Company and origin are set back unconditionally.
            try { companyBox.setValue(selectedCompany); if (selectedYear != null) yearSpinner.getValueFactory().setValue(selectedYear); originBox.setValue(selectedOrigin); }
            finally { restoring = false; }
            return;
        }
        selectedCompany = companyBox.getValue(); selectedYear = yearSpinner.getValue(); selectedOrigin = originBox.getValue();
        workers = new ArrayList<>(); workerTable.getItems().clear(); validationTable.getItems().clear(); dirty = false; lastContextKey = currentContextKey();
        statusLabel.setText(isManualMode()
                ? "Modo manual: pulse Abrir borrador o Nuevo RDEP manual para iniciar. No requiere Gestión Laboral."
                : "Modo Gestión Laboral: pulse Preparar desde Gestión Laboral.");
        refreshHistory();
    }

    /**
     * Starts an empty matrix but marks it dirty right away. Leaving it therefore prompts even
     * before any worker is added, and a later save targets the context captured here.
     */
    private void startNewManualRdep() {
        if (!isManualMode()) { showInfo("Seleccione origen Manual (desde cero)."); return; }
        if (companyBox.getValue() == null) { showInfo("Seleccione la empresa."); return; }
        if (!confirmDiscardChanges()) return;
        workers = new ArrayList<>(); workerTable.getItems().clear(); validationTable.getItems().clear(); dirty = true; lastContextKey = currentContextKey();
        statusLabel.setText("Nuevo RDEP manual · " + yearSpinner.getValue() + " · agregue trabajadores y guarde el borrador.");
    }

    /**
     * Writes the rows, runs the manual validation and records a "BORRADOR"/"MANUAL" run with those
     * issues and no output path. It returns whether all of this worked, which is what
     * confirmDiscardChanges passes on. The first guard checks the boxes as they are now, so when
     * this is called during a change to a non-manual origin or to no company, the save is refused.
     */
    private boolean saveManualDraft() {
        if (!isManualMode() || companyBox.getValue() == null) { showInfo("Seleccione empresa y origen Manual."); return false; }
        try {
            String companyId = companyBox.getValue().primaryId(); int year = yearSpinner.getValue();
            // When the selection already changed, save under the company/year the matrix was started with
            if (!lastContextKey.isBlank() && !lastContextKey.equals(currentContextKey())) { String[] parts = lastContextKey.split("/", 3); if (parts.length != 3 || !parts[2].startsWith("Manual")) { showInfo("No fue posible identificar la empresa del trabajo anterior."); return false; } companyId = parts[0]; year = Integer.parseInt(parts[1]); }
            store.saveManualRows(companyId, year, workers);
            List<RdepAnnexRepository.ValidationIssue> issues = store.validateManualRows(workers);
            store.saveRun(companyId, year, "BORRADOR", "MANUAL", workers, issues, null);
            dirty = false; refreshHistory(); statusLabel.setText("Borrador manual guardado · " + workers.size() + " trabajador(es) · ejercicio " + year); return true;
        } catch (Exception ex) { showError("No fue posible guardar el borrador manual", ex); return false; }
    }

    private void saveManualDraftWithMessage() { if (saveManualDraft()) showInfo("Borrador RDEP manual guardado correctamente."); }

    /**
     * Loads the stored manual rows for the current company and year into a new list. The table
     * gets a separate copy, and the loaded state counts as saved.
     */
    private void openManualDraft() {
        if (!isManualMode() || companyBox.getValue() == null) { showInfo("Seleccione empresa y origen Manual."); return; }
        if (!confirmDiscardChanges()) return;
        try { workers = new ArrayList<>(store.loadManualRows(companyBox.getValue().primaryId(), yearSpinner.getValue())); workerTable.setItems(FXCollections.observableArrayList(workers)); dirty = false; lastContextKey = currentContextKey(); statusLabel.setText("RDEP manual · " + workers.size() + " trabajador(es) cargados para " + yearSpinner.getValue() + "."); }
        catch (Exception ex) { showError("No fue posible abrir el borrador manual", ex); }
    }

    /**
     * Pass null to add a row, or the selected row to edit it. The sixteen labels, defaults and
     * text fields are kept parallel by index: 0 is the id, 1 the name, 2 the months, 3 to 14 the
     * twelve amounts in constructor order, and 15 the note.
     */
    private void showWorkerDialog(RdepAnnexRepository.RdepEmployeeRow existing) {
        if (!isManualMode() || companyBox.getValue() == null) { showInfo("Seleccione empresa y modo Manual."); return; }
        Dialog<ButtonType> dialog = new Dialog<>(); if (stage != null) dialog.initOwner(stage);
        dialog.setTitle(existing == null ? "Agregar trabajador a RDEP" : "Editar trabajador RDEP");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        String[] names = {"Identificación","Nombres completos","Meses trabajados","Ingresos del ejercicio","Base IESS","Aporte personal IESS","Décimo tercero","Décimo cuarto","Fondos de reserva","Otros ingresos de rol","Neto rol","Otros ingresos gravados","Gastos personales","Rebaja","Retención IR","Observaciones"};
        String[] defaults = existing == null ? new String[]{"","","0","0","0","0","0","0","0","0","0","0","0","0","0",""} : new String[]{existing.getNationalId(),existing.getFullName(),Integer.toString(existing.getMonths()),Double.toString(existing.getGross()),Double.toString(existing.getIessBase()),Double.toString(existing.getIndividualIess()),Double.toString(existing.getThirteenth()),Double.toString(existing.getFourteenth()),Double.toString(existing.getReserve()),Double.toString(existing.getOtherIncome()),Double.toString(existing.getNet()),Double.toString(existing.getOtherTaxable()),Double.toString(existing.getPersonalExpenses()),Double.toString(existing.getRebate()),Double.toString(existing.getIncomeTaxWithheld()),existing.getNote()};
        GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(8); grid.setPadding(new Insets(14));
        TextField[] fields = new TextField[names.length];
        // Each field becomes one grid row at index i, so a field's position in `fields` matches
        // its label row.
        for (int i = 0; i < names.length; i++) { fields[i] = new TextField(defaults[i]); fields[i].setPrefWidth(320); grid.addRow(i, new Label(names[i]), fields[i]); }
        ScrollPane scroll = wrapInScroll(grid); scroll.setPrefViewportHeight(550); scroll.setPrefViewportWidth(560); dialog.getDialogPane().setContent(scroll);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            String id = fields[0].getText().trim(); String name = fields[1].getText().trim(); if (id.isEmpty() || name.isEmpty()) throw new IllegalArgumentException("Ingrese identificación y nombres completos.");
            // Non-integer text makes parseInt throw, and the catch below reports it the same way
            // as an out-of-range month count.
            int months = Integer.parseInt(fields[2].getText().trim()); if (months < 0 || months > 12) throw new IllegalArgumentException("Meses entre 0 y 12.");
            // Fields 3 to 14 fill m[0] to m[11]. For example, "Neto rol" is field 10 and goes to
            // m[7], the eighth amount passed to the constructor.
            double[] m = new double[12]; for (int i = 0; i < 12; i++) m[i] = parseMoney(fields[i + 3]);
            // A duplicate id is rejected against every other row. The row being edited is skipped
            // by reference, so keeping its own id is allowed. Ids are compared after trimming.
            for (RdepAnnexRepository.RdepEmployeeRow row : workers) if (row != existing && row.getNationalId().trim().equals(id)) throw new IllegalArgumentException("La identificación ya existe en esta matriz.");
            RdepAnnexRepository.RdepEmployeeRow row = new RdepAnnexRepository.RdepEmployeeRow(id,name,months,m[0],m[1],m[2],m[3],m[4],m[5],m[6],m[7],m[8],m[9],m[10],m[11],fields[15].getText());
            // Editing puts a new row object in the old row's place instead of changing it, because
            // the table cells read values once and do not observe rows.
            if (existing != null) workers.set(workers.indexOf(existing), row); else workers.add(row);
            workerTable.setItems(FXCollections.observableArrayList(workers)); dirty = true; statusLabel.setText("Matriz manual · " + workers.size() + " trabajadores · Cambios sin guardar");
        } catch (Exception ex) { showError("No fue posible agregar/modificar el trabajador", ex); }
    }

    /**
     * Works only in manual mode and asks for confirmation first. The selected item comes from the
     * table's copy but refers to the same row object, so removing it from `workers` drops that
     * row.
     */
    private void removeSelectedWorker() {
        if (!isManualMode()) return;
        RdepAnnexRepository.RdepEmployeeRow selected = workerTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showInfo("Seleccione un trabajador."); return; }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "¿Quitar de la matriz manual a " + selected.getFullName() + "?", ButtonType.YES, ButtonType.NO);
        if (stage != null) confirm.initOwner(stage); if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        workers.remove(selected); workerTable.setItems(FXCollections.observableArrayList(workers)); dirty = true; statusLabel.setText("Matriz manual · Cambios sin guardar");
    }
    /**
     * Replaces the matrix with the consolidated rows for the chosen company and year. With `save`
     * true it also validates the rows, records a "BORRADOR"/"GESTION_LABORAL" run, shows the
     * issues and refreshes history. The internal callers pass false and only reload.
     */
    private void prepareFromLabor(boolean save) {
        // With no company it clears the matrix and table instead of showing an alert, so it can
        // run silently from other actions.
        SriCompanyRepository.Company company = companyBox.getValue(); if (company == null) { workers = new ArrayList<>(); workerTable.getItems().clear(); statusLabel.setText("Seleccione empresa y ejercicio."); return; }
        if (isManualMode()) { showInfo("En modo Manual use Nuevo RDEP manual o Abrir borrador."); return; }
        try { workers = new ArrayList<>(store.loadConsolidatedRows(company.primaryId(), yearSpinner.getValue())); workerTable.setItems(FXCollections.observableArrayList(workers));
            // Rows whose month count is zero are counted in the total but not among the workers
            // with roles. For example, 10 rows with 2 zero-month rows report 10 and 8.
            long active = workers.stream().filter(w -> w.getMonths() > 0).count(); statusLabel.setText("Trabajadores: " + workers.size() + " · con roles en " + yearSpinner.getValue() + ": " + active + " · fuente: Gestión Laboral (roles guardados).");
            if (save) { List<RdepAnnexRepository.ValidationIssue> issues = store.validateRdepRows(workers); store.saveRun(company.primaryId(), yearSpinner.getValue(), "BORRADOR", "GESTION_LABORAL", workers, issues, null); validationTable.setItems(FXCollections.observableArrayList(issues)); refreshHistory(); }
        } catch (Exception ex) { showError("No fue posible preparar RDEP", ex); }
    }
    /**
     * The rule set follows the origin: validateManualRows in manual mode, validateRdepRows
     * otherwise. In payroll mode an empty matrix is loaded first. Only errors decide the stored
     * status: zero errors records "VALIDADO", even with warnings, and any error records
     * "CON_ERRORES".
     */
    private void validateMatrix(boolean persist) {
        SriCompanyRepository.Company company = companyBox.getValue(); if (company == null) { showInfo("Seleccione una empresa primero."); return; }
        if (!isManualMode() && workers.isEmpty()) prepareFromLabor(false);
        List<RdepAnnexRepository.ValidationIssue> issues = isManualMode() ? store.validateManualRows(workers) : store.validateRdepRows(workers); validationTable.setItems(FXCollections.observableArrayList(issues));
        long errors = issues.stream().filter(i -> "ERROR".equals(i.severity())).count(); long warnings = issues.stream().filter(i -> "ADVERTENCIA".equals(i.severity())).count();
        if (persist) store.saveRun(company.primaryId(), yearSpinner.getValue(), errors == 0 ? "VALIDADO" : "CON_ERRORES", isManualMode() ? "MANUAL" : "GESTION_LABORAL", workers, issues, null);
        refreshHistory(); showInfo("Validación Fase 1: " + errors + " error(es), " + warnings + " advertencia(s).");
    }
    /**
     * Only for payroll mode. The five values are written through saveComplements for the selected
     * worker's id, and the matrix is then reloaded so the table shows the stored figures. This
     * never sets `dirty`, because the values are already saved.
     */
    private void openComplementaryDialog() {
        if (isManualMode()) { showInfo("En modo Manual utilice Editar seleccionado."); return; }
        SriCompanyRepository.Company company = companyBox.getValue(); RdepAnnexRepository.RdepEmployeeRow selected = workerTable.getSelectionModel().getSelectedItem();
        if (company == null || selected == null) { showInfo("Seleccione empresa y un trabajador de la tabla."); return; }
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Complementarios RDEP · " + selected.getFullName()); dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(8); grid.setPadding(new Insets(14));
        // Starts each money field with a two-decimal US-format value, which parseMoney can read
        // back unchanged.
        TextField otherTaxable = newMoneyField(selected.getOtherTaxable()); TextField expenses = newMoneyField(selected.getPersonalExpenses()); TextField rebate = newMoneyField(selected.getRebate()); TextField withheld = newMoneyField(selected.getIncomeTaxWithheld()); TextField note = new TextField(selected.getNote());
        grid.addRow(0, new Label("Otros ingresos gravados"), otherTaxable); grid.addRow(1, new Label("Gastos personales"), expenses); grid.addRow(2, new Label("Rebaja"), rebate); grid.addRow(3, new Label("Retención IR"), withheld); grid.addRow(4, new Label("Nota"), note); dialog.getDialogPane().setContent(grid);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try { store.saveComplements(company.primaryId(), yearSpinner.getValue(), selected.getNationalId(), parseMoney(otherTaxable), parseMoney(expenses), parseMoney(rebate), parseMoney(withheld), note.getText()); prepareFromLabor(false); }
        catch (Exception ex) { showError("No fue posible guardar complementarios", ex); }
    }
    /**
     * Validates with the rule set for the current origin. Any "ERROR" issue blocks the export and
     * shows the issues, while warnings do not. The issues computed here are recorded with the
     * "GENERADO" run together with the path that writeCsv returns. Cancelling the file chooser
     * records nothing.
     */
    private void generateCsv() {
        SriCompanyRepository.Company company = companyBox.getValue(); if (company == null) { showInfo("Seleccione una empresa."); return; }
        if (workers.isEmpty() && !isManualMode()) prepareFromLabor(false); List<RdepAnnexRepository.ValidationIssue> issues = isManualMode() ? store.validateManualRows(workers) : store.validateRdepRows(workers); long errors = issues.stream().filter(i -> "ERROR".equals(i.severity())).count();
        if (errors > 0) { validationTable.setItems(FXCollections.observableArrayList(issues)); showInfo("Existen " + errors + " error(es) bloqueantes. Revise la pestaña Validación antes de generar."); return; }
        // The suggested file name is built from the company id and the year. For example, "ABC"
        // and 2024 give "RDEP_TRABAJO_ABC_2024.csv".
        FileChooser chooser = new FileChooser(); chooser.setTitle("Guardar CSV de trabajo RDEP"); chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv")); chooser.setInitialFileName("RDEP_TRABAJO_" + company.primaryId() + "_" + yearSpinner.getValue() + ".csv");
        File selected = chooser.showSaveDialog(stage); if (selected == null) return;
        try { Path output = store.writeCsv(selected.toPath(), company.primaryId(), yearSpinner.getValue(), workers); store.saveRun(company.primaryId(), yearSpinner.getValue(), "GENERADO", isManualMode()?"MANUAL":"GESTION_LABORAL", workers, issues, output); refreshHistory(); showInfo("CSV de trabajo generado en:\n" + output + "\n\nAún no corresponde al XML oficial del SRI."); }
        catch (Exception ex) { showError("No fue posible generar el CSV RDEP", ex); }
    }

    /**
     * History is always loaded for the company and year shown in the boxes. With no company the
     * table is emptied.
     */
    private void refreshHistory() {
        SriCompanyRepository.Company company = companyBox.getValue(); if (company == null) { historyTable.getItems().clear(); return; }
        historyTable.setItems(FXCollections.observableArrayList(store.loadRunHistory(company.primaryId(), yearSpinner.getValue())));
    }

    /**
     * Each cell gets a read-only wrapper around the value read when the cell is created. Later
     * changes inside a row object are not observed, which is why the other methods re-set the
     * table items after each change.
     */
    private <T, V> TableColumn<T, V> makeColumn(String title, Function<T, V> getter, double width) {
        TableColumn<T, V> col = new TableColumn<>(title); col.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(getter.apply(cell.getValue()))); col.setPrefWidth(width); return col;
    }
    private TableColumn<RdepAnnexRepository.RdepEmployeeRow, String> makeMoneyColumn(String title, Function<RdepAnnexRepository.RdepEmployeeRow, Double> getter) {
        // Formats with Locale.US and two decimals without grouping, so 1234.5 shows as "1234.50"
        // whatever the system locale is.
        return makeColumn(title, row -> String.format(Locale.US, "%.2f", getter.apply(row)), 105);
    }
    private TextField newMoneyField(double value) { return new TextField(String.format(Locale.US, "%.2f", value)); }
    /**
     * Commas become dots and negative values are clamped to zero. For example, "1,5" gives 1.5 and
     * "-3" gives 0.0. Text such as "1.234,56" turns into "1.234.56", fails to parse and is
     * reported as an IllegalArgumentException naming the raw text.
     */
    private double parseMoney(TextField field) { try { return Math.max(0.0, Double.parseDouble(field.getText().trim().replace(",", "."))); } catch (Exception ex) { throw new IllegalArgumentException("Valor numérico no válido: " + field.getText()); } }

    /**
     * fitToWidth makes the content stretch to the viewport width, so only vertical scrolling is
     * normally needed.
     */
    private ScrollPane wrapInScroll(Node node) { ScrollPane scroll = new ScrollPane(node); scroll.setFitToWidth(true); return scroll; }
    private void showInfo(String message) { Alert a = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK); if (stage != null) a.initOwner(stage); a.setHeaderText("Otros Anexos · RDEP Fase 1"); a.showAndWait(); }
    /**
     * The exception's message follows the given text after a blank line. A null exception adds
     * nothing.
     */
    private void showError(String message, Throwable ex) { Alert a = new Alert(Alert.AlertType.ERROR, message + "\n\n" + (ex == null ? "" : ex.getMessage()), ButtonType.OK); if (stage != null) a.initOwner(stage); a.setHeaderText("Otros Anexos · RDEP Fase 1"); a.showAndWait(); }
}
