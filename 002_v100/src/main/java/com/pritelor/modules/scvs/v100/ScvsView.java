/*
 * Builds the SCVS screen for one company and fiscal year and joins the module's parts: the
 * profile, the imported trial balance (LedgerImporter), the mapping of accounts to catalog codes,
 * the computed statements, the ECP amounts, the imported Formulario 101 (Form101Extractor), the
 * comparative cash flow (EfeComparisonBuilder) and the document drafts (ReportTemplates). Every
 * read and write goes through FinancialDataSource. Choosing a company or year reloads every tab
 * through refreshAll. The two file imports open a chooser and hand the chosen path to importLedger
 * or importForm101, which do the work. Errors end in an alert; results are shown in the status.
 */
package com.pritelor.modules.scvs.v100;

import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.File;
import java.nio.file.Path;
import java.time.Year;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Pantalla del módulo SCVS: datos generales, balance, mapeo, estados, ECP, Formulario 101, EFE
 * comparativo y documentos de una empresa y ejercicio.
 */
final class ScvsView {
    /**
     * The profile columns that saveProfile writes, in form order, with their labels.
     */
    private static final String[][] PROFILE_FIELDS = {
            {"company_name", "Razón social"}, {"address", "Dirección"}, {"social_object", "Objeto social"},
            {"registration_date", "Fecha de inscripción"}, {"city", "Ciudad"}, {"market_scope", "Ámbito de mercado"},
            {"has_employees", "Tiene empleados (SI/NO)"}, {"capital", "Capital suscrito USD"}, {"notes_date", "Fecha de las notas"},
            {"accountant_name", "Contador"}, {"accountant_ruc", "RUC del contador"}, {"accountant_registration", "Registro del contador"},
            {"accountant_email", "Correo del contador"}, {"accountant_phone", "Teléfono del contador"}, {"legal_rep_name", "Representante legal"},
            {"legal_rep_address", "Dirección del representante"}, {"legal_rep_parish", "Parroquia del representante"},
            {"legal_rep_id", "Identificación del representante"}, {"legal_rep_email", "Correo del representante"},
            {"legal_rep_phone", "Teléfono del representante"}, {"external_audit", "Auditoría externa (SI/NO)"},
            {"auditor_registration", "Registro del auditor"}, {"consolidated", "Estados consolidados (SI/NO)"},
            {"staff_admin", "Personal administrativo"}, {"staff_directors", "Directivos"},
            {"staff_production", "Personal de producción"}, {"staff_other", "Otro personal"}};

    /**
     * May be null: act then shows its alert without an owner, and choose passes null to the file
     * chooser.
     */
    private final Stage stage;
    /**
     * Dropped by dispose, after which the view is not used again.
     */
    private SriCompanyRepository companyRepository = new SriCompanyRepository();
    /**
     * Not final, like catalog, efeBuilder and root, so dispose can drop them.
     */
    private FinancialDataSource ds = new FinancialDataSource();
    /**
     * Supplies the catalog entries for each statement code ("ESF", "ER", "EFE", "F101") and the
     * ECP movements; it fills the pickers and also checks the codes typed into the manual forms.
     */
    private CatalogRepository catalog = new CatalogRepository();
    private EfeComparisonBuilder efeBuilder = new EfeComparisonBuilder();
    /**
     * Final, so dispose leaves it in place, along with the extractor and the controls.
     */
    private final LedgerImporter ledgerImporter = new LedgerImporter();
    private final Form101Extractor form101Extractor = new Form101Extractor();
    private BorderPane root = new BorderPane();

    private final ComboBox<SriCompanyRepository.Company> companyBox = new ComboBox<>();
    /**
     * Ranges from 2020 to the year after the current one and starts on the current year.
     */
    private final Spinner<Integer> yearSpinner = new Spinner<>(2020, Year.now().getValue() + 1, Year.now().getValue());
    private final Label statusLabel = new Label("Seleccione empresa y ejercicio.");

    /**
     * Keyed by profile column and kept in PROFILE_FIELDS order, so saveProfile builds its map in
     * form order.
     */
    private final Map<String, TextField> profileFields = new LinkedHashMap<>();
    private final TableView<FinancialDataSource.TrialBalanceRow> balanceTable = new TableView<>();
    /**
     * Only ESF and ER accounts can be mapped; EFE appears only in statementBox below.
     */
    private final ComboBox<String> mappingStatementBox = new ComboBox<>(FXCollections.observableArrayList("ESF", "ER"));
    /**
     * Refilled with the trial balance rows each time refreshBalance runs.
     */
    private final ComboBox<FinancialDataSource.TrialBalanceRow> accountBox = new ComboBox<>();
    private final ComboBox<CatalogRepository.CatalogEntry> entryBox = new ComboBox<>();
    private final TableView<FinancialDataSource.ScvsMapping> mappingTable = new TableView<>();
    private final ComboBox<String> statementBox = new ComboBox<>(FXCollections.observableArrayList("ESF", "ER", "EFE"));
    private final TableView<StatementLine> statementTable = new TableView<>();
    private final TextField manualCodeField = new TextField();
    private final TextField manualAmountField = new TextField();
    private final TextField manualNoteField = new TextField();
    private final TableView<EcpLine> ecpTable = new TableView<>();
    /**
     * These values apply to the row selected in ecpTable when the save button is pressed.
     */
    private final TextField ecpAmountField = new TextField();
    private final TextField ecpNoteField = new TextField();
    private final Label form101Status = new Label("Sin importar");
    private final TableView<FinancialDataSource.Form101Line> form101Table = new TableView<>();
    private final TextField form101CodeField = new TextField();
    private final TextField form101AmountField = new TextField();
    private final TableView<EfeComparisonBuilder.CashflowLine> efeTable = new TableView<>();
    private final Label efeSummary = new Label("Compare el Formulario 101 del ejercicio con el del año anterior.");
    /**
     * Each kind is passed unchanged to ReportTemplates.generate and to loadDocument and
     * saveDocument.
     */
    private final ComboBox<String> documentKindBox = new ComboBox<>(FXCollections.observableArrayList("ACTA_JUNTA", "INFORME_GERENCIA", "NOTAS"));
    private final TextArea documentArea = new TextArea();

    /**
     * The tab builders run before any listener exists; buildMappingTab already reads catalog, so
     * the data sources must be created first.
     */
    ScvsView(Stage stage) {
        this.stage = stage;
        root.setPadding(new Insets(18));
        root.setTop(buildHeader());
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getTabs().addAll(new Tab("Datos generales", buildProfileTab()), new Tab("Balance", buildBalanceTab()), new Tab("Mapeo", buildMappingTab()),
                new Tab("Estados", buildStatementsTab()), new Tab("ECP", buildEcpTab()), new Tab("Formulario 101", buildForm101Tab()),
                new Tab("EFE comparativo", buildEfeTab()), new Tab("Documentos", buildDocumentsTab()));
        root.setCenter(tabs);
        // Listeners are attached after every control exists, so loading the companies finds the
        // tabs ready.
        companyBox.valueProperty().addListener((obs, old, value) -> refreshAll());
        yearSpinner.valueProperty().addListener((obs, old, value) -> refreshAll());
        // Setting the company fires the listener and refreshAll. If the value stays null, no
        // change event fires and the tables stay empty as built.
        refreshCompanies();
    }

    /**
     * Returns null after dispose.
     */
    Node getRoot() { return root; }

    /**
     * Drops the data sources and the layout; the provider creates a new view for the next open.
     */
    void dispose() {
        // Only the references are dropped; the controls themselves stay in the final fields.
        root = null;
        ds = null;
        catalog = null;
        efeBuilder = null;
        companyRepository = null;
    }

    private Node buildHeader() {
        Label title = new Label("SCVS · Estados financieros");
        title.getStyleClass().add("page-title");
        Label subtitle = new Label("Prepare los estados financieros de la Superintendencia de Compañías desde el balance de comprobación y el Formulario 101.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");
        companyBox.setPrefWidth(360);
        companyBox.setPromptText("Seleccione una empresa");
        yearSpinner.setPrefWidth(110);
        HBox controls = new HBox(9, new Label("Empresa:"), companyBox, new Label("Ejercicio:"), yearSpinner,
                button("Refrescar empresas", false, this::refreshCompanies));
        controls.setAlignment(Pos.CENTER_LEFT);
        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("muted");
        return new VBox(10, title, subtitle, controls, statusLabel);
    }

    private Node buildProfileTab() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(14));
        for (String[] field : PROFILE_FIELDS) {
            TextField input = new TextField();
            input.setPrefWidth(420);
            profileFields.put(field[0], input);
            // getRowCount gives the next free row, so each label and field pair goes below the one
            // before.
            grid.addRow(grid.getRowCount(), new Label(field[1]), input);
        }
        // Column 1, on the row after the last field, so the button lines up under the inputs.
        grid.add(button("Guardar datos generales", true, this::saveProfile), 1, grid.getRowCount());
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        return scroll;
    }

    private Node buildBalanceTab() {
        balanceTable.getColumns().setAll(List.of(
                column("Código", FinancialDataSource.TrialBalanceRow::accountCode, 120), column("Cuenta", FinancialDataSource.TrialBalanceRow::name, 320),
                column("Debe", row -> money(row.debit()), 130), column("Haber", row -> money(row.credit()), 130), column("Saldo", row -> money(row.balance()), 130)));
        // The table is the last child, so tabBox makes it the one that grows.
        return tabBox(new HBox(8, button("Importar balance", true, this::chooseLedger)), balanceTable);
    }

    private Node buildMappingTab() {
        // The value and the ESF entry list are set before the listener is attached, so they
        // already match and no event fires.
        mappingStatementBox.setValue("ESF");
        entryBox.getItems().setAll(catalog.catalogFor("ESF"));
        // Switching statements swaps in that statement's catalog entries and reloads the mappings
        // saved for it.
        mappingStatementBox.valueProperty().addListener((obs, old, value) -> { entryBox.getItems().setAll(catalog.catalogFor(value)); refreshMappings(); });
        accountBox.setPrefWidth(380);
        accountBox.setPromptText("Cuenta del balance");
        // Converters are display-only; fromString gives null, so typed text never becomes an item.
        accountBox.setConverter(converter(FinancialDataSource.TrialBalanceRow::label));
        entryBox.setPrefWidth(380);
        entryBox.setPromptText("Casillero SCVS");
        entryBox.setConverter(converter(CatalogRepository.CatalogEntry::describe));
        mappingTable.getColumns().setAll(List.of(column("Cuenta", FinancialDataSource.ScvsMapping::accountCode, 140),
                column("Estado", FinancialDataSource.ScvsMapping::statement, 80), column("Casillero", FinancialDataSource.ScvsMapping::scvsCode, 110),
                column("Nombre", FinancialDataSource.ScvsMapping::scvsName, 380)));
        HBox form = new HBox(8, new Label("Estado:"), mappingStatementBox, accountBox, entryBox, button("Guardar mapeo", true, this::saveMapping));
        form.setAlignment(Pos.CENTER_LEFT);
        // Mappings are copied from year() - 1 into the selected year, as copyMappings does.
        return tabBox(form, new HBox(8, button("Copiar mapeos del año anterior", false, this::copyMappings)), mappingTable);
    }

    private Node buildStatementsTab() {
        statementBox.setValue("ESF");
        // A new statement choice recomputes its values and lines.
        statementBox.valueProperty().addListener((obs, old, value) -> refreshStatement());
        statementTable.getColumns().setAll(List.of(column("Código", StatementLine::code, 110), column("Nombre", StatementLine::name, 460),
                column("Valor", line -> money(line.value()), 150)));
        manualCodeField.setPromptText("Código");
        manualAmountField.setPromptText("Valor");
        manualNoteField.setPromptText("Nota");
        HBox form = new HBox(8, new Label("Estado:"), statementBox, new Label("Valor manual:"), manualCodeField, manualAmountField, manualNoteField,
                button("Guardar valor manual", true, this::saveManualValue));
        form.setAlignment(Pos.CENTER_LEFT);
        return tabBox(form, statementTable);
    }

    private Node buildEcpTab() {
        ecpTable.getColumns().setAll(List.of(column("Movimiento", line -> line.entry().code(), 100), column("Componente", line -> line.entry().name(), 240),
                column("Sección", line -> line.entry().section(), 360), column("Importe", line -> line.amount() == null ? "" : money(line.amount()), 140)));
        ecpAmountField.setPromptText("Importe");
        ecpNoteField.setPromptText("Nota");
        HBox form = new HBox(8, new Label("Movimiento seleccionado:"), ecpAmountField, ecpNoteField, button("Guardar importe ECP", true, this::saveEcpAmount));
        form.setAlignment(Pos.CENTER_LEFT);
        return tabBox(form, ecpTable);
    }

    private Node buildForm101Tab() {
        form101Table.getColumns().setAll(List.of(column("Casillero", FinancialDataSource.Form101Line::code, 110),
                column("Nombre", FinancialDataSource.Form101Line::name, 460), column("Valor", line -> money(line.amount()), 150)));
        form101CodeField.setPromptText("Casillero");
        form101AmountField.setPromptText("Valor");
        HBox actions = new HBox(8, button("Importar Formulario 101", true, this::chooseForm101), form101Status);
        actions.setAlignment(Pos.CENTER_LEFT);
        // Edits a single box in place, without a new import.
        HBox form = new HBox(8, new Label("Editar casillero:"), form101CodeField, form101AmountField, button("Guardar casillero", false, this::saveForm101Line));
        form.setAlignment(Pos.CENTER_LEFT);
        return tabBox(actions, form, form101Table);
    }

    private Node buildEfeTab() {
        efeTable.getColumns().setAll(List.of(column("Código", EfeComparisonBuilder.CashflowLine::code, 110),
                column("Concepto", EfeComparisonBuilder.CashflowLine::name, 520), column("Valor", line -> money(line.amount()), 150)));
        efeSummary.setWrapText(true);
        // Comparing only fills the table; "Generar EFE" runs the comparison again and stores its
        // lines.
        return tabBox(new HBox(8, button("Comparar con el año anterior", true, this::compareEfe), button("Generar EFE", false, this::generateEfe)), efeSummary, efeTable);
    }

    private Node buildDocumentsTab() {
        documentKindBox.setValue("ACTA_JUNTA");
        // Changing the kind loads that kind's stored text, which replaces an unsaved draft in the
        // area.
        documentKindBox.valueProperty().addListener((obs, old, value) -> refreshDocument());
        documentArea.setWrapText(true);
        HBox actions = new HBox(8, new Label("Documento:"), documentKindBox, button("Generar borrador", true, this::generateDocument),
                button("Guardar", false, this::saveDocument));
        actions.setAlignment(Pos.CENTER_LEFT);
        return tabBox(actions, documentArea);
    }

    /**
     * Keeps the previous company by id after reloading the list.
     */
    private void refreshCompanies() {
        // An empty string when nothing is selected.
        String previous = companyBox.getValue() == null ? "" : companyBox.getValue().primaryId();
        companyBox.getItems().setAll(companyRepository.listActive());
        // The company is chosen again only if an active one has the same primaryId; otherwise the
        // selection is cleared.
        companyBox.getItems().stream().filter(c -> c.primaryId().equals(previous)).findFirst().ifPresentOrElse(companyBox::setValue, () -> companyBox.setValue(null));
    }

    /**
     * Reloads every tab for the chosen company and year; without a company every table is emptied.
     */
    private void refreshAll() {
        // Cleared on every reload because only compareEfe fills it, so a comparison for another
        // company or year never stays on screen.
        efeTable.getItems().clear();
        if (companyBox.getValue() == null) {
            profileFields.values().forEach(TextField::clear);
            for (TableView<?> table : List.of(balanceTable, mappingTable, statementTable, ecpTable, form101Table)) table.getItems().clear();
            accountBox.getItems().clear();
            documentArea.clear();
            statusLabel.setText("Seleccione empresa y ejercicio.");
            return;
        }
        // A failure in any step skips the steps after it, and the status label keeps its previous
        // text.
        act("No fue posible cargar la información SCVS", () -> {
            Map<String, String> profile = ds.loadProfile(companyId(), year()).values();
            // Fields whose key is absent from the stored profile are emptied, not left with the
            // last company's text.
            profileFields.forEach((key, field) -> field.setText(profile.getOrDefault(key, "")));
            refreshBalance();
            refreshMappings();
            refreshStatement();
            refreshEcp();
            refreshForm101();
            refreshDocument();
            statusLabel.setText(companyBox.getValue().name() + " · ejercicio " + year());
        });
    }

    /**
     * No company check here; its callers have either checked already or called companyId(), which
     * throws without a company.
     */
    private void refreshBalance() {
        List<FinancialDataSource.TrialBalanceRow> rows = ds.loadTrialBalance(companyId(), year());
        balanceTable.setItems(FXCollections.observableArrayList(rows));
        accountBox.getItems().setAll(rows);
    }

    private void refreshMappings() {
        // Needed because the statement picker's listener can run this before any company is
        // chosen.
        if (companyBox.getValue() == null) return;
        mappingTable.setItems(FXCollections.observableArrayList(ds.loadMappings(companyId(), year(), mappingStatementBox.getValue()).values()));
    }

    private void refreshStatement() {
        if (companyBox.getValue() == null) return;
        Map<String, Double> values = ds.computeScvsValues(companyId(), year(), statementBox.getValue());
        // One line for each catalog entry of the statement; codes with no computed value show 0.0,
        // and computed codes outside the catalog are not listed.
        statementTable.setItems(FXCollections.observableArrayList(catalog.catalogFor(statementBox.getValue()).stream()
                .map(entry -> new StatementLine(entry.code(), entry.name(), values.getOrDefault(entry.code(), 0.0))).toList()));
    }

    private void refreshEcp() {
        Map<String, Double> amounts = ds.loadManualValues(companyId(), year(), "ECP");
        // amounts.get gives null for movements with no stored value, which EcpLine keeps as null.
        ecpTable.setItems(FXCollections.observableArrayList(catalog.ecpEntries().stream().map(entry -> new EcpLine(entry, amounts.get(entry.key()))).toList()));
    }

    private void refreshForm101() {
        form101Table.setItems(FXCollections.observableArrayList(ds.loadForm101(companyId(), year()).values()));
        form101Status.setText(ds.describeForm101Import(companyId(), year()));
    }

    private void refreshDocument() {
        if (companyBox.getValue() == null) return;
        documentArea.setText(ds.loadDocument(companyId(), year(), documentKindBox.getValue()));
    }

    private void saveProfile() {
        act("No fue posible guardar los datos generales", () -> {
            Map<String, String> values = new LinkedHashMap<>();
            // Each value is trimmed, and empty fields are still sent.
            profileFields.forEach((key, field) -> values.put(key, field.getText().trim()));
            ds.saveProfile(companyId(), year(), values);
            statusLabel.setText("Datos generales guardados.");
        });
    }

    private void chooseLedger() {
        File file = choose("Importar balance de comprobación", "Balance (XLS, XLSX, XLSM, CSV, TXT)", "*.xls", "*.xlsx", "*.xlsm", "*.csv", "*.txt");
        // A cancelled chooser returns null and nothing is imported.
        if (file != null) importLedger(file.toPath());
    }

    /**
     * Replaces the stored trial balance of the company and year with the file's merged accounts.
     */
    void importLedger(Path file) {
        act("No fue posible importar el balance", () -> {
            // The file is parsed before anything is stored, so a file that fails to parse leaves
            // the saved balance as it was.
            LedgerImporter.ImportResult result = ledgerImporter.parseFile(file);
            // The file name is stored with the rows as their source.
            ds.saveTrialBalance(companyId(), year(), result.getEntries(), file.getFileName().toString());
            refreshBalance();
            // Statements are recomputed because their values come from the trial balance; mappings
            // are kept, as they refer to account codes.
            refreshStatement();
            statusLabel.setText(result.getSummary());
        });
    }

    private void saveMapping() {
        act("No fue posible guardar el mapeo", () -> {
            FinancialDataSource.TrialBalanceRow account = accountBox.getValue();
            CatalogRepository.CatalogEntry entry = entryBox.getValue();
            // Both pickers must have a selection, otherwise nothing is saved and the message is
            // shown in the alert.
            if (account == null || entry == null) throw new IllegalArgumentException("Seleccione la cuenta y el casillero SCVS.");
            ds.saveMapping(companyId(), year(), account.accountCode(), mappingStatementBox.getValue(), entry);
            refreshMappings();
            // A new mapping changes the computed statement values, so they are recomputed too.
            refreshStatement();
            statusLabel.setText("Mapeo guardado: " + account.accountCode() + " → " + entry.code());
        });
    }

    private void copyMappings() {
        act("No fue posible copiar los mapeos", () -> {
            int copied = ds.copyMappingsFromPreviousYear(companyId(), year());
            refreshMappings();
            refreshStatement();
            statusLabel.setText("Mapeos copiados del año " + (year() - 1) + ": " + copied);
        });
    }

    private void saveManualValue() {
        act("No fue posible guardar el valor manual", () -> {
            String code = manualCodeField.getText().trim();
            // The code must be an entry of the selected statement's catalog, or nothing is stored.
            if (catalog.findEntry(statementBox.getValue(), code).isEmpty()) throw new IllegalArgumentException("El código " + code + " no pertenece al estado " + statementBox.getValue() + ".");
            // Manual statement values are stored with an empty name, whereas ECP amounts carry the
            // movement's name.
            ds.saveManualValue(companyId(), year(), statementBox.getValue(), code, "", parseAmount(manualAmountField), manualNoteField.getText().trim());
            refreshStatement();
            statusLabel.setText("Valor manual guardado: " + statementBox.getValue() + " " + code);
        });
    }

    private void saveEcpAmount() {
        act("No fue posible guardar el importe ECP", () -> {
            EcpLine line = ecpTable.getSelectionModel().getSelectedItem();
            if (line == null) throw new IllegalArgumentException("Seleccione un movimiento del ECP.");
            // ECP amounts share the manual values store under the statement code "ECP", keyed by
            // the movement code.
            ds.saveManualValue(companyId(), year(), "ECP", line.entry().code(), line.entry().name(), parseAmount(ecpAmountField), ecpNoteField.getText().trim());
            refreshEcp();
            statusLabel.setText("Importe ECP guardado: " + line.entry().describe());
        });
    }

    private void chooseForm101() {
        File file = choose("Importar Formulario 101", "Formulario 101 (PDF, Excel, XML o texto)", "*.pdf", "*.xls", "*.xlsx", "*.xlsm", "*.xml", "*.txt");
        if (file != null) importForm101(file.toPath());
    }

    /**
     * Replaces the stored Formulario 101 of the company and year with the boxes read from the file.
     */
    void importForm101(Path file) {
        act("No fue posible importar el Formulario 101", () -> {
            // The F101 catalog is handed to the extractor as the list of boxes to read.
            Form101Extractor.ExtractionResult result = form101Extractor.extract(file, catalog.catalogFor("F101"));
            ds.saveForm101(companyId(), year(), result.values(), file.getFileName().toString());
            refreshForm101();
            statusLabel.setText(result.summary());
        });
    }

    private void saveForm101Line() {
        act("No fue posible guardar el casillero", () -> {
            String code = form101CodeField.getText().trim();
            if (code.isEmpty()) throw new IllegalArgumentException("Ingrese el casillero.");
            // Codes outside the F101 catalog are still saved, with an empty name.
            ds.saveForm101Line(companyId(), year(), code, catalog.findEntry("F101", code).map(CatalogRepository.CatalogEntry::name).orElse(""), parseAmount(form101AmountField));
            refreshForm101();
            statusLabel.setText("Casillero " + code + " guardado.");
        });
    }

    private EfeComparisonBuilder.ComparisonResult comparison() {
        // Compares the selected year's Formulario 101 with the one from the year before.
        return efeBuilder.buildComparison(ds.loadForm101(companyId(), year()), ds.loadForm101(companyId(), year() - 1));
    }

    private void compareEfe() {
        act("No fue posible comparar los Formularios 101", () -> {
            EfeComparisonBuilder.ComparisonResult result = comparison();
            efeTable.setItems(FXCollections.observableArrayList(result.lines().values()));
            efeSummary.setText(result.summary());
        });
    }

    /**
     * Stores the comparison's lines as EFE values, except those the user wrote by hand.
     */
    private void generateEfe() {
        act("No fue posible generar el EFE", () -> {
            // The returned count is the number of EFE values written, shown in the status.
            int generated = ds.generateEfeDefaults(companyId(), year(), comparison().lines());
            refreshStatement();
            statusLabel.setText("Valores EFE generados: " + generated);
        });
    }

    private void generateDocument() {
        // The draft only fills the text area; it is stored when "Guardar" calls saveDocument.
        act("No fue posible generar el borrador", () -> documentArea.setText(ReportTemplates.generate(documentKindBox.getValue(), ds, companyId(), year())));
    }

    private void saveDocument() {
        act("No fue posible guardar el documento", () -> {
            ds.saveDocument(companyId(), year(), documentKindBox.getValue(), documentArea.getText());
            statusLabel.setText("Documento guardado: " + documentKindBox.getValue());
        });
    }

    private String companyId() {
        // Thrown inside act, so a missing company shows up as an alert with this message.
        if (companyBox.getValue() == null) throw new IllegalStateException("Seleccione una empresa.");
        return companyBox.getValue().primaryId();
    }

    private int year() { return yearSpinner.getValue(); }

    /**
     * Accepts a comma as the decimal separator, so "1500,50" gives 1500.5.
     */
    private double parseAmount(TextField field) {
        // Only commas are replaced, so "1.500,50" turns into "1.500.50", fails to parse and is
        // reported as invalid; empty text fails in the same way.
        try { return Double.parseDouble(field.getText().trim().replace(",", ".")); }
        catch (Exception ex) { throw new IllegalArgumentException("Importe no válido: " + field.getText()); }
    }

    private File choose(String title, String description, String... extensions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, extensions));
        // Returns null when the user cancels.
        return chooser.showOpenDialog(stage);
    }

    /**
     * Unlike Runnable, this lets actions throw checked exceptions so act can catch them.
     */
    private interface Action { void run() throws Exception; }

    /**
     * Runs one user action; any failure ends in an error alert with the cause's message.
     */
    private void act(String failure, Action action) {
        try {
            action.run();
        } catch (Exception ex) {
            // The message is the action's failure text, a blank line, then the exception's own
            // message.
            Alert alert = new Alert(Alert.AlertType.ERROR, failure + "\n\n" + ex.getMessage(), ButtonType.OK);
            if (stage != null) alert.initOwner(stage);
            alert.setHeaderText("SCVS");
            // Blocks until the alert is closed, so the next action starts only after that.
            alert.showAndWait();
        }
    }

    private Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(text);
        // Primary and secondary buttons differ only in style class.
        button.getStyleClass().add(primary ? "primary-button" : "secondary-button");
        button.setOnAction(event -> action.run());
        return button;
    }

    private VBox tabBox(Node... children) {
        VBox box = new VBox(10, children);
        box.setPadding(new Insets(14));
        // The last child gets all the extra height; every call passes at least two children.
        VBox.setVgrow(children[children.length - 1], Priority.ALWAYS);
        return box;
    }

    private <T> TableColumn<T, Object> column(String title, Function<T, Object> getter, double width) {
        TableColumn<T, Object> column = new TableColumn<>(title);
        // Each cell wraps whatever the getter returns for its row, whether a String or an already
        // formatted amount.
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(getter.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    private static <T> StringConverter<T> converter(Function<T, String> text) {
        return new StringConverter<>() {
            @Override public String toString(T value) { return value == null ? "" : text.apply(value); }
            @Override public T fromString(String value) { return null; }
        };
    }

    /**
     * Formats with US grouping and two decimals, so 1500.5 shows as 1,500.50.
     */
    private static String money(double value) { return String.format(Locale.US, "%,.2f", value); }

    /**
     * value is 0.0 when the statement has no computed value for the code.
     */
    private record StatementLine(String code, String name, double value) {}

    /**
     * amount is a boxed Double so that null can mean no stored amount.
     */
    private record EcpLine(CatalogRepository.EcpEntry entry, Double amount) {}
}
