/*
 * Builds a JavaFX screen for one taxpayer and year that imports 103 and 104 declaration files,
 * lists the imports, shows monthly sums per box code in two frozen-header grids, and exports
 * everything to an Excel workbook with Apache POI. Choosing a company or year calls refreshData,
 * which reloads importedForms, values103 and values104 from TaxDeclarationStore. Those three
 * fields are the shared state read by the table filters, the grid rebuild and the export. Filter
 * controls never touch the store: they only refilter the cached list or rebuild the grids. Imports
 * and deletions write through the store and then call refreshData, so every view reloads. The row
 * layout of both grids comes from the static sections103 and sections104 tables, whose three codes
 * per line fill three sub-columns for each month.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.modules.analisis.v100.TaxDeclarationStore.ImportRecord;
import com.pritelor.modules.analisis.v100.TaxFormParser.ParsedForm;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A BorderPane with the header controls on top and three tabs in the center. All state lives in
 * instance fields, and all work runs on the JavaFX application thread, including file parsing,
 * store access and workbook writing, because every action is called directly from a button handler
 * or listener.
 */
final class TaxFormsPane extends BorderPane {

    /**
     * Owner window for every dialog, alert and file chooser opened by this pane.
     */
    private final Stage stage;
    /**
     * Each pane creates its own repository, store and parser, and every read and write below goes
     * through these three instances.
     */
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    private final TaxDeclarationStore importStore = new TaxDeclarationStore();
    private final TaxFormParser formParser = new TaxFormParser();

    /**
     * A change of company or year reloads all cached data through refreshData; the listeners are
     * registered in buildHeader.
     */
    private final ComboBox<SriCompanyRepository.Company> companyBox = new ComboBox<>();
    private final ComboBox<Integer> yearBox = new ComboBox<>();
    private final ComboBox<String> monthBox = new ComboBox<>();
    /**
     * Filters only the imports table; the visual grids always show both forms whatever this value
     * is.
     */
    private final ComboBox<String> formBox = new ComboBox<>();
    private final TextField searchField = new TextField();
    /**
     * Affects only the grids, never the imports table.
     */
    private final CheckBox onlyWithValuesBox = new CheckBox("Solo filas con valores");
    private final Label statusLabel = new Label("Seleccione empresa y año.");
    private final Label countLabel = new Label();
    private final TableView<ImportRecord> importTable = new TableView<>();
    /**
     * Both containers get their children replaced as a whole by rebuildFormViews: an info panel
     * followed by a grid.
     */
    private final VBox form103Box = new VBox(10);
    private final VBox form104Box = new VBox(10);

    /**
     * Cache filled by refreshData for the selected company and year. When either is missing it is
     * reset to empty immutable collections, so readers never see null.
     */
    private List<ImportRecord> importedForms = List.of();
    /**
     * Maps a box code to an array of slots 0 to 12. All reads go through valueAt, which treats a
     * missing code or an out-of-range slot as zero.
     */
    private Map<String, double[]> values103 = Map.of();
    private Map<String, double[]> values104 = Map.of();

    /**
     * Thirteen headings for slots 0 to 12 of the value arrays, where slot 12 is the total column;
     * used as column headers in the data sheets.
     */
    private static final String[] MONTH_SHORT_NAMES = {
            "Ene","Feb","Mar","Abr","May","Jun","Jul","Ago","Sep","Oct","Nov","Dic","Total"
    };
    /**
     * The same thirteen slots in long form, indexed directly by the slot numbers from
     * visibleMonths; used by both the on-screen header and the form sheets.
     */
    private static final String[] MONTH_LONG_NAMES = {
            "ENERO", "FEBRERO", "MARZO", "ABRIL", "MAYO", "JUNIO", "JULIO", "AGOSTO",
            "SEPTIEMBRE", "OCTUBRE", "NOVIEMBRE", "DICIEMBRE", "TOTAL"
    };

    /**
     * Order matters: buildHeader fills the combos and registers their listeners, buildTabs sets up
     * the table, and only then does refreshCompanies load companies, so the first change of
     * selection finds every view ready.
     */
    TaxFormsPane(Stage stage) {
        this.stage = stage;
        getStyleClass().add("module-root");
        setPadding(new Insets(18));
        setTop(buildHeader());
        setCenter(buildTabs());
        refreshCompanies();
    }

    /**
     * Besides laying out the controls, this method wires every listener that drives reloading and
     * refiltering, so all reactions to user input start here.
     */
    private Node buildHeader() {
        VBox header = new VBox(10);
        Label title = new Label("Análisis Tributario 103/104");
        title.getStyleClass().add("page-title");
        Label subtitle = new Label("Importe declaraciones 103 y 104 de un mismo contribuyente. La vista se presenta en formato visual y permite filtrar por mes, texto y filas con valores.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        int currentYear = LocalDate.now().getYear();
        // Years run newest first, from one past the clock year down to 2010; with a clock year Y
        // the list is Y+1, Y, and so on down to 2010.
        for (int year = currentYear + 1; year >= 2010; year--) yearBox.getItems().add(year);
        // Set before the listeners are added further down, so this does not trigger a reload.
        yearBox.setValue(currentYear);
        companyBox.setPrefWidth(360);
        yearBox.setPrefWidth(100);

        Button newCompanyButton = makeButton("Nueva empresa", false);
        newCompanyButton.setOnAction(event -> showNewCompanyDialog());
        Button refreshCompaniesButton = makeButton("Refrescar empresas", false);
        refreshCompaniesButton.setOnAction(event -> refreshCompanies());
        Button importButton = makeButton("Importar declaraciones 103/104", true);
        importButton.setOnAction(event -> importFiles());
        Button exportButton = makeButton("Exportar consolidado Excel", true);
        exportButton.setOnAction(event -> exportConsolidated());

        HBox companyRow = new HBox(9,
                new Label("Empresa:"), companyBox, newCompanyButton, new Label("Año:"), yearBox,
                refreshCompaniesButton, importButton, exportButton);
        companyRow.setAlignment(Pos.CENTER_LEFT);

        monthBox.setItems(FXCollections.observableArrayList(monthOptions()));
        monthBox.setValue("Todos");
        monthBox.setPrefWidth(130);
        // The options '103' and '104' are compared verbatim with ImportRecord.getFormType, so they
        // must match the form type strings stored for each import.
        formBox.setItems(FXCollections.observableArrayList("Todos", "103", "104"));
        formBox.setValue("Todos");
        formBox.setPrefWidth(110);
        searchField.setPromptText("Buscar por casillero, descripción o archivo");
        searchField.setPrefWidth(340);

        HBox filterRow = new HBox(9,
                new Label("Mes:"), monthBox, new Label("Formulario:"), formBox,
                new Label("Buscar:"), searchField, onlyWithValuesBox);
        filterRow.setAlignment(Pos.CENTER_LEFT);

        // Company and year changes reload from the store; the remaining controls only refilter
        // data already in memory.
        companyBox.valueProperty().addListener((obs, old, value) -> refreshData());
        yearBox.valueProperty().addListener((obs, old, value) -> refreshData());
        // The month box has two listeners, one for the grids and one for the table. The form box
        // only refilters the table and the checkbox only rebuilds the grids, so each filter
        // reaches just the views that use it.
        monthBox.valueProperty().addListener((obs, old, value) -> rebuildFormViews());
        monthBox.valueProperty().addListener((obs, old, value) -> applyImportFilters());
        formBox.valueProperty().addListener((obs, old, value) -> applyImportFilters());
        searchField.textProperty().addListener((obs, old, value) -> rebuildFormViews());
        searchField.textProperty().addListener((obs, old, value) -> applyImportFilters());
        onlyWithValuesBox.selectedProperty().addListener((obs, old, value) -> rebuildFormViews());

        statusLabel.getStyleClass().add("muted");
        countLabel.getStyleClass().add("muted");
        HBox statusRow = new HBox(18, statusLabel, countLabel);
        statusRow.setAlignment(Pos.CENTER_LEFT);

        header.getChildren().addAll(title, subtitle, companyRow, filterRow, statusRow);
        return header;
    }

    /**
     * configureImportTable runs before buildImportsTab places importTable, so the columns exist
     * before the table is shown.
     */
    private TabPane buildTabs() {
        configureImportTable();
        TabPane tabPane = new TabPane();
        tabPane.getStyleClass().add("tabs-clean");
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getTabs().addAll(
                new Tab("Archivos importados", buildImportsTab()),
                new Tab("Formulario 103 visual", styleContentBox(form103Box)),
                new Tab("Formulario 104 visual", styleContentBox(form104Box))
        );
        return tabPane;
    }

    /**
     * The button acts on the table's current selection; see deleteSelectedImport.
     */
    private Node buildImportsTab() {
        Button deleteButton = makeButton("Eliminar importación seleccionada", false);
        deleteButton.setOnAction(event -> deleteSelectedImport());
        VBox root = new VBox(8, importTable, deleteButton);
        VBox.setVgrow(importTable, Priority.ALWAYS);
        return root;
    }

    private Node styleContentBox(VBox box) {
        box.setPadding(new Insets(8));
        box.setFillWidth(true);
        return box;
    }

    /**
     * Cell text is computed from each ImportRecord when shown. The period pads the year to four
     * digits and the month to two, so fiscal year Y and month 3 render as Y-03.
     */
    private void configureImportTable() {
        importTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        importTable.getColumns().setAll(
                makeColumn("Formulario", ImportRecord::getFormType),
                makeColumn("Período", item -> "%04d-%02d".formatted(item.getFiscalYear(), item.getFiscalMonth())),
                makeColumn("RUC leído", ImportRecord::getRuc),
                makeColumn("Archivo", ImportRecord::getSourceFile)
        );
    }

    /**
     * Wraps the extracted string in a read-only property. A null result becomes an empty string
     * through Objects.toString, so cells never show 'null'.
     */
    private <T> TableColumn<T, String> makeColumn(String title, Function<T, String> function) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(Objects.toString(function.apply(cell.getValue()), "")));
        return column;
    }

    /**
     * Reloads the active companies and keeps the previous choice by matching primaryId rather than
     * by object.
     */
    void refreshCompanies() {
        SriCompanyRepository.Company current = companyBox.getValue();
        companyBox.setItems(FXCollections.observableArrayList(companyRepository.listActive()));
        // Passing through null makes the company listener run refreshData and clear the views
        // before any re-selection loads them again.
        companyBox.getSelectionModel().clearSelection();
        companyBox.setValue(null);
        // Re-select the previously chosen company by its id among the reloaded items
        if (current != null) {
            companyBox.getItems().stream()
                    .filter(item -> Objects.equals(item.primaryId(), current.primaryId()))
                    .findFirst()
                    .ifPresent(companyBox::setValue);
        }
        companyBox.setPromptText("Seleccione una empresa");
        // This explicit call covers the case where no listener fired, for example when no company
        // was selected before and none is selected now.
        refreshData();
    }

    /**
     * The dialog result is only the button pressed; the typed values are read afterwards from the
     * text fields captured by the lambda.
     */
    private void showNewCompanyDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Nueva empresa");
        dialog.setHeaderText("Registrar empresa para análisis tributario");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        TextField idField = new TextField();
        idField.setPromptText("RUC / C.I. / identificación");
        TextField nameField = new TextField();
        nameField.setPromptText("Razón social / nombre");
        TextField folderField = new TextField();
        folderField.setPromptText("Carpeta opcional");
        Button folderButton = new Button("...");
        folderButton.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Seleccionar carpeta opcional");
            // A cancelled chooser returns null and leaves the field as it was.
            File folder = chooser.showDialog(stage);
            if (folder != null) folderField.setText(folder.getAbsolutePath());
        });

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setPadding(new Insets(10));
        grid.addRow(0, new Label("Identificación:"), idField);
        grid.addRow(1, new Label("Nombre:"), nameField);
        HBox folderBox = new HBox(6, folderField, folderButton);
        HBox.setHgrow(folderField, Priority.ALWAYS);
        grid.addRow(2, new Label("Carpeta:"), folderBox);
        GridPane.setHgrow(idField, Priority.ALWAYS);
        GridPane.setHgrow(nameField, Priority.ALWAYS);
        GridPane.setHgrow(folderBox, Priority.ALWAYS);
        dialog.getDialogPane().setContent(grid);

        // Only OK saves; Cancel or closing the dialog does nothing.
        dialog.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                try {
                    // Blank folder text becomes null, which keeps the folder optional; otherwise
                    // the trimmed text becomes a Path. A path string that cannot be parsed throws,
                    // and the catch below turns that into an error alert.
                    Path folder = folderField.getText() == null || folderField.getText().isBlank()
                            ? null : Path.of(folderField.getText().trim());
                    // Identification and name are passed exactly as typed. Any exception from save
                    // ends in the error alert and skips the refresh.
                    companyRepository.save(idField.getText(), nameField.getText(), folder);
                    // Clearing the selection first leaves refreshCompanies nothing to re-select,
                    // which is why the message asks the user to pick the company from the list.
                    companyBox.setValue(null);
                    refreshCompanies();
                    showAlert("Empresa creada / actualizada. Selecciónela en la lista para cargar su información.", Alert.AlertType.INFORMATION);
                } catch (Exception ex) {
                    showAlert("No fue posible guardar la empresa: " + ex.getMessage(), Alert.AlertType.ERROR);
                }
            }
        });
    }

    /**
     * Each chosen file is handled on its own: a failing file does not stop the rest, and the views
     * reload once after the loop.
     */
    private void importFiles() {
        SriCompanyRepository.Company company = companyBox.getValue();
        if (company == null) {
            showAlert("Seleccione una empresa.", Alert.AlertType.WARNING);
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Importar Formularios 103 / 104");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Declaraciones PDF / Excel", "*.pdf", "*.xls", "*.xlsx", "*.xlsm"));
        // showOpenMultipleDialog returns null on cancel, so null and empty both mean there is
        // nothing to do.
        List<File> files = chooser.showOpenMultipleDialog(stage);
        if (files == null || files.isEmpty()) {
            return;
        }

        int imported = 0;
        int duplicated = 0;
        List<String> failed = new ArrayList<>();
        for (File file : files) {
            try {
                ParsedForm parsed = formParser.parseFile(file.toPath());
                // The company id is reduced to digits for the comparison. The check runs only when
                // that leaves exactly 13 digits and the parser read a RUC, so a 10-digit id or a
                // file with a blank RUC imports with no comparison.
                String selectedId = digitsOnly(company.primaryId());
                if (!parsed.getRuc().isBlank() && selectedId.length() == 13
                        && !selectedId.equals(parsed.getRuc())) {
                    throw new IllegalArgumentException("RUC " + parsed.getRuc()
                            + " no corresponde a la empresa seleccionada (" + selectedId + ").");
                }
                // Saved under the company's primaryId as stored, not the digits-only form used for
                // the check.
                importStore.saveImport(company.primaryId(), parsed);
                imported++;
            } catch (IllegalArgumentException ex) {
                if (ex.getMessage() != null && ex.getMessage().contains("ya fue importado")) {
                    duplicated++;
                } else {
                    failed.add(file.getName() + ": " + ex.getMessage());
                }
            } catch (Exception ex) {
                failed.add(file.getName() + ": " + ex.getMessage());
            }
        }
        // The views reload before the blocking alert, so the table and grids already show the new
        // imports while the summary is open.
        refreshData();

        StringBuilder message = new StringBuilder("Importados: ").append(imported);
        if (duplicated > 0) message.append(" · Duplicados omitidos: ").append(duplicated);
        if (!failed.isEmpty()) {
            // At most eight failures are listed. With 11 failures the message lists 8 and ends
            // with '... y 3 archivo(s) más.'.
            int displayed = Math.min(failed.size(), 8);
            message.append("\n\nNo importados (").append(failed.size()).append("):\n");
            message.append("- ").append(String.join("\n- ", failed.subList(0, displayed)));
            if (failed.size() > displayed) {
                message.append("\n- ... y ").append(failed.size() - displayed).append(" archivo(s) más.");
            }
        }
        // Duplicates alone keep the alert informational; only real failures turn it into a
        // warning.
        showAlert(message.toString(), failed.isEmpty() ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);
    }

    /**
     * The single reload point. It reads the import list and the per-box sums for the selected
     * company and year, updates both labels, then reapplies the table filters and rebuilds the
     * grids from the new cache.
     */
    private void refreshData() {
        SriCompanyRepository.Company company = companyBox.getValue();
        Integer year = yearBox.getValue();
        // Without both a company and a year, every cache and view is emptied, so later filtering
        // finds nothing.
        if (company == null || year == null) {
            importedForms = List.of();
            values103 = Map.of();
            values104 = Map.of();
            importTable.getItems().clear();
            form103Box.getChildren().clear();
            form104Box.getChildren().clear();
            statusLabel.setText("Seleccione empresa y año.");
            countLabel.setText("");
            return;
        }
        try {
            importedForms = importStore.listImports(company.primaryId(), year);
            values103 = importStore.sumByBox(company.primaryId(), year, "103");
            values104 = importStore.sumByBox(company.primaryId(), year, "104");
            // Counts come from the loaded list by form type; a record of any other type is counted
            // in neither.
            long count103 = importedForms.stream().filter(item -> "103".equals(item.getFormType())).count();
            long count104 = importedForms.stream().filter(item -> "104".equals(item.getFormType())).count();
            statusLabel.setText(company.name() + " · " + year);
            countLabel.setText("103: " + count103 + " archivo(s) · 104: " + count104 + " archivo(s)");
            applyImportFilters();
            rebuildFormViews();
        } catch (Exception ex) {
            statusLabel.setText("Error: " + ex.getMessage());
        }
    }

    /**
     * A record must pass every active filter: form type, month and free text. For example, form
     * '104', month 'Marzo' and text 'abc' keep only 104 records of fiscal month 3 whose file name,
     * form type, RUC or path contains 'abc' in any letter case.
     */
    private void applyImportFilters() {
        String formFilter = formBox.getValue();
        String text = normalize(searchField.getText());
        int monthNumber = selectedMonth();
        List<ImportRecord> filtered = new ArrayList<>();
        for (ImportRecord item : importedForms) {
            if (formFilter != null && !"Todos".equals(formFilter) && !formFilter.equals(item.getFormType())) continue;
            if (monthNumber > 0 && item.getFiscalMonth() != monthNumber) continue;
            if (!text.isBlank()) {
                // Both sides go through normalize, so matching is a case-insensitive substring
                // test, but accented letters must still match exactly.
                String haystack = normalize(item.getSourceFile() + " " + item.getFormType() + " "
                        + item.getRuc() + " " + item.getSourcePath());
                if (!haystack.contains(text)) continue;
            }
            filtered.add(item);
        }
        importTable.setItems(FXCollections.observableArrayList(filtered));
    }

    /**
     * Both grids are rebuilt from scratch on every call, so the old nodes are discarded and the
     * new scroll panes start at the top-left.
     */
    private void rebuildFormViews() {
        long count103 = importedForms.stream().filter(item -> "103".equals(item.getFormType())).count();
        long count104 = importedForms.stream().filter(item -> "104".equals(item.getFormType())).count();

        // Both forms use the same month, text and only-with-values filters; the form box does not
        // apply here.
        Node header103 = buildForm103Panel(count103);
        Node grid103 = buildFormGrid(sections103, values103, "103");
        VBox.setVgrow(grid103, Priority.ALWAYS);
        form103Box.getChildren().setAll(header103, grid103);

        Node header104 = buildForm104Panel(count104);
        Node grid104 = buildFormGrid(sections104, values104, "104");
        VBox.setVgrow(grid104, Priority.ALWAYS);
        form104Box.getChildren().setAll(header104, grid104);
    }

    /**
     * The second figure is the number of distinct box codes in the loaded sums, not the number of
     * lines shown.
     */
    private Node buildForm103Panel(long count) {
        VBox box = newFormInfoBox();
        box.getChildren().addAll(
                titleLabel("Vista 103 con descripciones"),
                noteLabel("El formulario 103 ahora muestra nombres descriptivos de los casilleros, búsqueda por texto y filtro por mes."),
                noteLabel("Archivos 103 importados: " + count + " · Casilleros detectados en base: " + values103.size())
        );
        return box;
    }

    private Node buildForm104Panel(long count) {
        VBox box = newFormInfoBox();
        box.getChildren().addAll(
                titleLabel("Vista 104 simplificada"),
                noteLabel("El formulario 104 presenta sólo los conceptos oficiales de la vista visual. Casilleros ajenos como 1021 no se muestran."),
                noteLabel("Archivos 104 importados: " + count + " · Casilleros detectados en base: " + values104.size())
        );
        return box;
    }

    private VBox newFormInfoBox() {
        VBox box = new VBox(4);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color:#eef4ff;-fx-border-color:#b9cdf6;-fx-border-radius:8;-fx-background-radius:8;");
        return box;
    }

    private Label titleLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-size:15px;-fx-font-weight:700;-fx-text-fill:#143b7e;");
        return label;
    }

    private Label noteLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill:#44506a;");
        return label;
    }

    /**
     * Builds a frozen-pane grid from four regions: a fixed top-left caption, a left column of line
     * labels, a top strip of month headers and a center block of values. Only the center has
     * scrollbars, and the label column and header strip follow it through the sync helpers. Rows
     * stay aligned because each section adds a SECTION_HEIGHT node to both labels and values2d,
     * and each line adds a ROW_HEIGHT node to both, in the same order.
     */
    private Node buildFormGrid(List<FormSection> sections, Map<String, double[]> values, String formType) {
        // Gives either all thirteen slots or the chosen month plus the total slot. Each slot
        // becomes three sub-columns of COLUMN_WIDTH / 3 = 110 pixels, so the full year is 13 × 330
        // = 4290 pixels wide.
        List<Integer> months = visibleMonths();
        // Captions follow FormLine's code positions: first, second and third code in that order.
        String[] headers = "103".equals(formType)
                ? new String[]{"Base imponible", "Impuesto retenido", "Otros / Pago"}
                : new String[]{"Valor Bruto / Base", "Valor Neto", "Impuesto / Otros"};

        VBox labels = new VBox(0);
        VBox values2d = new VBox(0);
        for (FormSection section : sections) {
            List<FormLine> filteredLines = section.lines().stream()
                    .filter(line -> matchesFilter(line, values, months))
                    .toList();
            // A section whose lines are all filtered out is dropped together with its title row.
            if (filteredLines.isEmpty()) continue;

            Label sectionLabel = buildCellLabel(section.title(), SECTION_HEIGHT, true, false);
            sectionLabel.setStyle("-fx-background-color:#2f60b5;-fx-text-fill:white;-fx-font-weight:700;-fx-border-color:#000000;-fx-padding:4 7 4 7;");
            labels.getChildren().add(sectionLabel);
            Region sectionSpacer = new Region();
            // The spacer spans every visible slot, so the section band in the value area is as
            // wide as the value rows below it; with one month chosen that is 2 × 330 = 660 pixels.
            sectionSpacer.setMinSize(months.size() * COLUMN_WIDTH, SECTION_HEIGHT);
            sectionSpacer.setPrefSize(months.size() * COLUMN_WIDTH, SECTION_HEIGHT);
            sectionSpacer.setMaxHeight(SECTION_HEIGHT);
            sectionSpacer.setStyle("-fx-background-color:#2f60b5;-fx-border-color:#000000;");
            values2d.getChildren().add(sectionSpacer);

            for (FormLine line : filteredLines) {
                Label label = buildCellLabel(line.label(), ROW_HEIGHT, line.isTotal(), true);
                if (line.isTotal()) {
                    label.setStyle("-fx-background-color:#e7b641;-fx-text-fill:#000000;-fx-font-weight:700;-fx-border-color:#000000;-fx-padding:4 7 4 7;");
                }
                labels.getChildren().add(label);

                HBox rowBox = new HBox(0);
                // Fixed min, pref and max heights keep the value row exactly as tall as its label
                // on the left; if either side grew, the rows would drift apart.
                rowBox.setMinHeight(ROW_HEIGHT);
                rowBox.setPrefHeight(ROW_HEIGHT);
                rowBox.setMaxHeight(ROW_HEIGHT);
                // Values come from valueAt, so a blank code or a code absent from the sums shows
                // 0.00.
                for (Integer month : months) {
                    rowBox.getChildren().addAll(
                            buildValueLabel(valueAt(values, line.firstCode(), month), line.isTotal()),
                            buildValueLabel(valueAt(values, line.secondCode(), month), line.isTotal()),
                            buildValueLabel(valueAt(values, line.thirdCode(), month), line.isTotal())
                    );
                }
                values2d.getChildren().add(rowBox);
            }
        }

        // HEADER_HEIGHT tall, to match the two-row column header on the right.
        Label topLeft = buildCellLabel("CONCEPTO / CASILLEROS", HEADER_HEIGHT, true, false);
        topLeft.setAlignment(Pos.CENTER_LEFT);
        topLeft.setStyle("-fx-background-color:#2f60b5;-fx-text-fill:white;-fx-font-weight:700;-fx-border-color:#000000;-fx-padding:5 8 5 8;");
        HBox topRight = buildColumnHeader(months, headers);

        // Shows no scrollbars and has panning off; its vertical position is set only from the
        // center pane.
        ScrollPane leftScroll = new ScrollPane(labels);
        leftScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        leftScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        leftScroll.setFitToWidth(true);
        leftScroll.setPannable(false);
        leftScroll.setMinWidth(LABEL_WIDTH);
        leftScroll.setPrefWidth(LABEL_WIDTH);
        leftScroll.setMaxWidth(LABEL_WIDTH);

        // Like the label pane but for the horizontal axis: no scrollbars, and its position is
        // driven from the center pane.
        ScrollPane topScroll = new ScrollPane(topRight);
        topScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        topScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        topScroll.setFitToHeight(true);
        topScroll.setPannable(false);
        topScroll.setMinHeight(HEADER_HEIGHT);
        topScroll.setPrefHeight(HEADER_HEIGHT);
        topScroll.setMaxHeight(HEADER_HEIGHT);

        // The only pane the user scrolls directly; it is the master for both sync helpers.
        ScrollPane centerScroll = new ScrollPane(values2d);
        centerScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        centerScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        centerScroll.setPannable(true);
        centerScroll.setFitToHeight(false);
        centerScroll.setFitToWidth(false);
        // The vertical offset goes to the label column and the horizontal offset to the header
        // strip.
        syncVerticalScroll(centerScroll, leftScroll, values2d, labels);
        syncHorizontalScroll(centerScroll, topScroll, values2d, topRight);

        // Zero-size spacers that bindSpacerSizes grows to match the center pane's scrollbars, so
        // the label and header panes lose the same space as the center viewport.
        Region leftSpacer = new Region();
        leftSpacer.setMinHeight(0);
        leftSpacer.setPrefHeight(0);
        leftSpacer.setMaxHeight(0);

        Region rightSpacer = new Region();
        rightSpacer.setMinWidth(0);
        rightSpacer.setPrefWidth(0);
        rightSpacer.setMaxWidth(0);

        VBox leftColumn = new VBox(0, topLeft, leftScroll, leftSpacer);
        leftColumn.setMinWidth(LABEL_WIDTH);
        leftColumn.setPrefWidth(LABEL_WIDTH);
        leftColumn.setMaxWidth(LABEL_WIDTH);
        VBox.setVgrow(leftScroll, Priority.ALWAYS);

        HBox topRow = new HBox(0, topScroll, rightSpacer);
        HBox.setHgrow(topScroll, Priority.ALWAYS);
        topRow.setMinHeight(HEADER_HEIGHT);
        topRow.setPrefHeight(HEADER_HEIGHT);
        topRow.setMaxHeight(HEADER_HEIGHT);

        VBox rightColumn = new VBox(0, topRow, centerScroll);
        VBox.setVgrow(centerScroll, Priority.ALWAYS);
        HBox.setHgrow(rightColumn, Priority.ALWAYS);
        bindSpacerSizes(leftScroll, topScroll, centerScroll, leftSpacer, rightSpacer);

        HBox root = new HBox(0, leftColumn, rightColumn);
        // The minimum and preferred heights give the grid room inside the tab's VBox, where
        // rebuildFormViews also sets it to grow.
        root.setMinHeight(420);
        root.setPrefHeight(620);
        HBox.setHgrow(rightColumn, Priority.ALWAYS);
        return root;
    }

    /**
     * When the center pane shows a horizontal scrollbar its viewport is shorter than the label
     * pane's, and with a vertical scrollbar it is narrower than the header strip. This adjusts
     * leftSpacer and rightSpacer until the viewports match. Each pass adds the current difference
     * to the spacer, clamped to 0..40. For example, a label viewport of 500 and a center viewport
     * of 485 give leftSpacer 0 + 15 = 15; after layout both are 485, and the next pass finds no
     * change.
     */
    private void bindSpacerSizes(ScrollPane leftScroll, ScrollPane topScroll, ScrollPane contentScroll,
                                 Region leftSpacer, Region rightSpacer) {
        // Single-element arrays let the lambdas share mutable state, and update reschedules itself
        // through update[0].
        final boolean[] syncing = {false};
        final Runnable[] update = new Runnable[1];
        update[0] = () -> {
            if (syncing[0]) return;
            double leftViewport = leftScroll.getViewportBounds().getHeight();
            double contentViewport = contentScroll.getViewportBounds().getHeight();
            double topViewport = topScroll.getViewportBounds().getWidth();
            double contentWidthViewport = contentScroll.getViewportBounds().getWidth();
            // Before the first layout the viewports have zero size, and differences measured then
            // would be meaningless, so the pass is skipped.
            if (leftViewport <= 0 || contentViewport <= 0 || topViewport <= 0 || contentWidthViewport <= 0) {
                return;
            }
            double currentLeft = leftSpacer.getPrefHeight();
            double currentRight = rightSpacer.getPrefWidth();
            double newLeft = Math.max(0, Math.min(40, currentLeft + (leftViewport - contentViewport)));
            double newRight = Math.max(0, Math.min(40, currentRight + (topViewport - contentWidthViewport)));
            // Changes of a quarter pixel or less are ignored, which keeps rounding noise from
            // rescheduling the pass forever.
            boolean changedLeft = Math.abs(newLeft - currentLeft) > 0.25;
            boolean changedRight = Math.abs(newRight - currentRight) > 0.25;
            if (!changedLeft && !changedRight) return;

            // While syncing is set, passes triggered by the size changes below return at once, so
            // the spacers are not adjusted again against bounds that have not yet been laid out.
            syncing[0] = true;
            if (changedLeft) {
                leftSpacer.setMinHeight(newLeft);
                leftSpacer.setPrefHeight(newLeft);
                leftSpacer.setMaxHeight(newLeft);
            }
            if (changedRight) {
                rightSpacer.setMinWidth(newRight);
                rightSpacer.setPrefWidth(newRight);
                rightSpacer.setMaxWidth(newRight);
            }
            // The flag is cleared in a later runLater callback, which then queues one more pass to
            // check whether the viewports now match; passes repeat until the change falls under
            // the threshold.
            Platform.runLater(() -> {
                syncing[0] = false;
                Platform.runLater(update[0]);
            });
        };

        // Every trigger defers through runLater, so measurement happens after the current change
        // has been handled rather than in the middle of it.
        leftScroll.viewportBoundsProperty().addListener((obs, old, value) -> Platform.runLater(update[0]));
        topScroll.viewportBoundsProperty().addListener((obs, old, value) -> Platform.runLater(update[0]));
        contentScroll.viewportBoundsProperty().addListener((obs, old, value) -> Platform.runLater(update[0]));
        contentScroll.widthProperty().addListener((obs, old, value) -> Platform.runLater(update[0]));
        contentScroll.heightProperty().addListener((obs, old, value) -> Platform.runLater(update[0]));
        // The first pass is queued two callbacks deep, which gives the new grid a chance to be
        // laid out before it is measured.
        Platform.runLater(() -> Platform.runLater(update[0]));
    }

    /**
     * Copies the master's pixel offset, not its ratio, to the mirror. The master's value becomes a
     * fraction of its range; times its scrollable height that gives pixels, which are then divided
     * by the mirror's scrollable height. Example: content 2000 and viewport 500 give 1500
     * scrollable, so 0.5 is 750 pixels; a mirror with viewport 485 has 1515 scrollable and is set
     * to 750 / 1515 ≈ 0.495. Both results are clamped to 0..1, and a zero range maps to the top.
     */
    private void syncVerticalScroll(ScrollPane master, ScrollPane mirror,
                                    Region masterContent, Region mirrorContent) {
        Runnable sync = () -> {
            double masterContentHeight = masterContent.getLayoutBounds().getHeight();
            double mirrorContentHeight = mirrorContent.getLayoutBounds().getHeight();
            double masterViewportHeight = master.getViewportBounds().getHeight();
            double mirrorViewportHeight = mirror.getViewportBounds().getHeight();
            double masterMax = Math.max(0, masterContentHeight - masterViewportHeight);
            double mirrorMax = Math.max(0, mirrorContentHeight - mirrorViewportHeight);
            double masterRange = master.getVmax() - master.getVmin();
            double ratio = masterRange <= 0 ? 0 : (master.getVvalue() - master.getVmin()) / masterRange;
            ratio = Math.max(0, Math.min(1, ratio));
            double offsetPixels = ratio * masterMax;
            double mirrorRatio = mirrorMax <= 0 ? 0 : offsetPixels / mirrorMax;
            mirrorRatio = Math.max(0, Math.min(1, mirrorRatio));
            mirror.setVvalue(mirror.getVmin() + mirrorRatio * (mirror.getVmax() - mirror.getVmin()));
        };
        // Re-syncs on scrolling and on any change to either viewport or content size, since each
        // of these moves the pixel mapping; updates only ever flow from master to mirror.
        master.vvalueProperty().addListener((obs, old, value) -> sync.run());
        master.viewportBoundsProperty().addListener((obs, old, value) -> sync.run());
        mirror.viewportBoundsProperty().addListener((obs, old, value) -> sync.run());
        masterContent.layoutBoundsProperty().addListener((obs, old, value) -> sync.run());
        mirrorContent.layoutBoundsProperty().addListener((obs, old, value) -> sync.run());
        Platform.runLater(sync);
    }

    /**
     * Uses the same pixel-offset mapping as syncVerticalScroll, applied to widths and hvalue, so
     * the header strip follows the center pane's columns.
     */
    private void syncHorizontalScroll(ScrollPane master, ScrollPane mirror,
                                      Region masterContent, Region mirrorContent) {
        Runnable sync = () -> {
            double masterContentWidth = masterContent.getLayoutBounds().getWidth();
            double mirrorContentWidth = mirrorContent.getLayoutBounds().getWidth();
            double masterViewportWidth = master.getViewportBounds().getWidth();
            double mirrorViewportWidth = mirror.getViewportBounds().getWidth();
            double masterMax = Math.max(0, masterContentWidth - masterViewportWidth);
            double mirrorMax = Math.max(0, mirrorContentWidth - mirrorViewportWidth);
            double masterRange = master.getHmax() - master.getHmin();
            double ratio = masterRange <= 0 ? 0 : (master.getHvalue() - master.getHmin()) / masterRange;
            ratio = Math.max(0, Math.min(1, ratio));
            double offsetPixels = ratio * masterMax;
            double mirrorRatio = mirrorMax <= 0 ? 0 : offsetPixels / mirrorMax;
            mirrorRatio = Math.max(0, Math.min(1, mirrorRatio));
            mirror.setHvalue(mirror.getHmin() + mirrorRatio * (mirror.getHmax() - mirror.getHmin()));
        };
        master.hvalueProperty().addListener((obs, old, value) -> sync.run());
        master.viewportBoundsProperty().addListener((obs, old, value) -> sync.run());
        mirror.viewportBoundsProperty().addListener((obs, old, value) -> sync.run());
        masterContent.layoutBoundsProperty().addListener((obs, old, value) -> sync.run());
        mirrorContent.layoutBoundsProperty().addListener((obs, old, value) -> sync.run());
        Platform.runLater(sync);
    }

    /**
     * Each slot is a fixed COLUMN_WIDTH block: a 28-pixel month caption above a 30-pixel row of
     * three sub-captions, 58 pixels in all, equal to HEADER_HEIGHT. Slot numbers index
     * MONTH_LONG_NAMES directly, so slot 12 is labeled TOTAL.
     */
    private HBox buildColumnHeader(List<Integer> months, String[] headers) {
        HBox header = new HBox(0);
        header.setMinHeight(HEADER_HEIGHT);
        header.setPrefHeight(HEADER_HEIGHT);
        for (Integer month : months) {
            Label monthLabel = new Label(MONTH_LONG_NAMES[month]);
            monthLabel.setAlignment(Pos.CENTER);
            monthLabel.setMinSize(COLUMN_WIDTH, 28);
            monthLabel.setPrefSize(COLUMN_WIDTH, 28);
            monthLabel.setMaxHeight(28);
            monthLabel.setStyle("-fx-background-color:white;-fx-text-fill:#000000;-fx-font-weight:700;-fx-border-color:#000000;");

            HBox subHeader = new HBox(0);
            for (String headerText : headers) {
                Label cell = new Label(headerText);
                cell.setAlignment(Pos.CENTER);
                cell.setWrapText(true);
                // Each sub-caption is a third of the slot width, the same as the value cells from
                // buildValueLabel, so header and data columns line up.
                cell.setMinSize(COLUMN_WIDTH / 3, 30);
                cell.setPrefSize(COLUMN_WIDTH / 3, 30);
                cell.setMaxSize(COLUMN_WIDTH / 3, 30);
                cell.setStyle("-fx-background-color:#2f60b5;-fx-text-fill:white;-fx-font-weight:700;-fx-font-size:10px;-fx-border-color:#000000;-fx-padding:2 3 2 3;");
                subHeader.getChildren().add(cell);
            }
            VBox monthBox = new VBox(0, monthLabel, subHeader);
            monthBox.setMinWidth(COLUMN_WIDTH);
            monthBox.setPrefWidth(COLUMN_WIDTH);
            monthBox.setMaxWidth(COLUMN_WIDTH);
            header.getChildren().add(monthBox);
        }
        return header;
    }

    /**
     * Every label has the fixed width LABEL_WIDTH, which keeps the left column straight. Total
     * rows get bold text and other rows a smaller font, and compact turns on wrapping for long
     * descriptions; callers may overwrite the style afterwards.
     */
    private Label buildCellLabel(String text, double height, boolean total, boolean compact) {
        Label label = new Label(text);
        label.setWrapText(compact);
        label.setAlignment(Pos.CENTER_LEFT);
        label.setMinSize(LABEL_WIDTH, height);
        label.setPrefSize(LABEL_WIDTH, height);
        label.setMaxSize(LABEL_WIDTH, height);
        label.setStyle("-fx-background-color:" + (total ? "#e7b641" : "white")
                + ";-fx-text-fill:#000000;-fx-border-color:#000000;-fx-padding:4 7 4 7;"
                + (total ? "-fx-font-weight:700;" : "-fx-font-size:11px;"));
        return label;
    }

    /**
     * Formats with Locale.US grouping and two decimals whatever the user's locale: 1234567.891
     * becomes 1,234,567.89, and a negative value keeps its minus sign.
     */
    private Label buildValueLabel(double value, boolean total) {
        Label label = new Label(String.format(Locale.US, "%,.2f", value));
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setMinSize(COLUMN_WIDTH / 3, ROW_HEIGHT);
        label.setPrefSize(COLUMN_WIDTH / 3, ROW_HEIGHT);
        label.setMaxSize(COLUMN_WIDTH / 3, ROW_HEIGHT);
        label.setPadding(new Insets(3, 6, 3, 6));
        label.setStyle("-fx-background-color:" + (total ? "#f5e5a9" : "white")
                + ";-fx-border-color:#000000;-fx-font-size:11px;"
                + (total ? "-fx-font-weight:700;" : ""));
        return label;
    }

    /**
     * The text search runs first, over the line's label and its three codes. With the checkbox
     * set, a line then survives only if some code has a nonzero value in some visible slot. When
     * one month is chosen, slot 12 is also visible, so a nonzero value there alone keeps the line
     * even if the chosen month is zero.
     */
    private boolean matchesFilter(FormLine line, Map<String, double[]> values, List<Integer> months) {
        String search = normalize(searchField.getText());
        if (!search.isBlank()) {
            String haystack = normalize(line.label() + " " + line.firstCode() + " " + line.secondCode() + " " + line.thirdCode());
            if (!haystack.contains(search)) return false;
        }
        if (onlyWithValuesBox.isSelected()) {
            for (Integer month : months) {
                // Values within 1e-7 of zero count as zero.
                if (Math.abs(valueAt(values, line.firstCode(), month)) > 0.0000001
                        || Math.abs(valueAt(values, line.secondCode(), month)) > 0.0000001
                        || Math.abs(valueAt(values, line.thirdCode(), month)) > 0.0000001) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private int selectedMonth() {
        String selected = monthBox.getValue();
        if (selected == null || "Todos".equals(selected)) return 0;
        return monthBox.getItems().indexOf(selected);
    }

    private List<Integer> visibleMonths() {
        int selected = selectedMonth();
        if (selected <= 0) return Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        return Arrays.asList(selected - 1, 12);
    }

    private List<String> monthOptions() {
        List<String> options = new ArrayList<>();
        options.add("Todos");
        options.addAll(Arrays.asList("Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
                "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"));
        return options;
    }

    /**
     * Every lookup goes through here, so a blank code, a code absent from the sums or a slot past
     * the array's length all read as 0 instead of throwing.
     */
    private double valueAt(Map<String, double[]> values, String code, int month) {
        if (code == null || code.isBlank()) return 0;
        double[] array = values.get(code);
        if (array == null || month < 0 || month >= array.length) return 0;
        return array[month];
    }

    /**
     * Deletes by record id only after an explicit YES; NO or closing the dialog leaves the store
     * untouched. The whole view reloads afterwards so the counts and sums drop the deleted file.
     */
    private void deleteSelectedImport() {
        ImportRecord record = importTable.getSelectionModel().getSelectedItem();
        if (record == null) {
            showAlert("Seleccione un archivo importado.", Alert.AlertType.WARNING);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Se eliminará solamente esta importación y sus casilleros. El archivo original no se borra.",
                ButtonType.YES, ButtonType.NO);
        confirm.initOwner(stage);
        confirm.setHeaderText("Eliminar " + record.getSourceFile() + "?");
        confirm.showAndWait().filter(ButtonType.YES::equals).ifPresent(button -> {
            importStore.deleteImport(record.getId());
            refreshData();
        });
    }

    /**
     * Writes the cached data for the selected company and year and ignores every on-screen filter:
     * the form sheets always cover all thirteen slots and every line. The suggested file name
     * keeps only the digits of the company id, so an id of '099-123' contributes '099123'.
     */
    private void exportConsolidated() {
        SriCompanyRepository.Company company = companyBox.getValue();
        Integer year = yearBox.getValue();
        if (company == null || year == null) {
            showAlert("Seleccione empresa y año.", Alert.AlertType.WARNING);
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar consolidado tributario");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("PRITELOR_Analisis_103_104_" + digitsOnly(company.primaryId()) + "_" + year + ".xlsx");
        File output = chooser.showSaveDialog(stage);
        if (output == null) return;

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // Six styles are created once and shared by every cell instead of one per cell, which
            // matters because POI workbooks cap the number of cell styles.
            CellStyle header = createStyle(workbook, IndexedColors.DARK_BLUE, true, true, HorizontalAlignment.CENTER);
            CellStyle subHeader = createStyle(workbook, IndexedColors.WHITE, false, false, HorizontalAlignment.CENTER);
            CellStyle label = createStyle(workbook, null, false, false, HorizontalAlignment.LEFT);
            CellStyle totalLabel = createStyle(workbook, IndexedColors.GOLD, true, false, HorizontalAlignment.LEFT);
            CellStyle value = createStyle(workbook, null, false, false, HorizontalAlignment.RIGHT);
            CellStyle totalValue = createStyle(workbook, IndexedColors.LEMON_CHIFFON, true, false, HorizontalAlignment.RIGHT);
            // Number formatting goes only on the two value styles; label cells stay plain text.
            value.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));
            totalValue.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));

            Sheet summary = workbook.createSheet("RESUMEN");
            int r = 0;
            // Summary rows are label and value string pairs; the file counts come from the cached
            // list, the same way as the on-screen counters.
            String[][] info = {
                    {"Empresa", company.name()},
                    {"RUC / ID", company.primaryId()},
                    {"Año", String.valueOf(year)},
                    {"Archivos 103", String.valueOf(importedForms.stream().filter(item -> "103".equals(item.getFormType())).count())},
                    {"Archivos 104", String.valueOf(importedForms.stream().filter(item -> "104".equals(item.getFormType())).count())}
            };
            for (String[] row : info) {
                Row poiRow = summary.createRow(r++);
                poiRow.createCell(0).setCellValue(row[0]);
                poiRow.createCell(1).setCellValue(row[1]);
            }
            summary.autoSizeColumn(0);
            summary.autoSizeColumn(1);

            writeFormSheet(workbook, "FORM103_VISUAL", sections103, values103, "103", header, subHeader, label, totalLabel, value, totalValue);
            writeFormSheet(workbook, "FORM104_VISUAL", sections104, values104, "104", header, subHeader, label, totalLabel, value, totalValue);
            writeDataSheet(workbook, "FORM103_DATOS", values103, value);
            writeDataSheet(workbook, "FORM104_DATOS", values104, value);
            writeFilesSheet(workbook, importedForms);

            // The output stream is opened only after all sheets are built, and the inner try
            // closes it before the success message; any failure while building or writing ends in
            // the error alert.
            try (OutputStream outputStream = Files.newOutputStream(output.toPath())) {
                workbook.write(outputStream);
            }
            showAlert("Consolidado generado:\n" + output.getAbsolutePath(), Alert.AlertType.INFORMATION);
        } catch (Exception ex) {
            showAlert("No fue posible exportar: " + ex.getMessage(), Alert.AlertType.ERROR);
        }
    }

    /**
     * A null color leaves the cell unfilled; otherwise it gets a solid fill in that color. The
     * white flag only recolors the font. Every style gets thin borders, wrapping and vertical
     * centering.
     */
    private CellStyle createStyle(Workbook workbook, IndexedColors color, boolean bold, boolean white,
                                   HorizontalAlignment alignment) {
        CellStyle style = workbook.createCellStyle();
        setThinBorders(style);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(alignment);
        if (color != null) {
            style.setFillForegroundColor(color.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        Font font = workbook.createFont();
        font.setBold(bold);
        if (white) font.setColor(IndexedColors.WHITE.getIndex());
        style.setFont(font);
        return style;
    }

    /**
     * Lays out a sheet that mirrors the on-screen grid with no filters. Rows 0 and 1 are headers,
     * followed by one row per section title and one per line. Slot m (0 to 12) starts at column 1
     * + 3m and spans three columns, so the TOTAL slot 12 takes columns 37 to 39. That makes 39 the
     * last used column and is why the section merges and widths stop there.
     */
    private void writeFormSheet(Workbook workbook, String sheetName, List<FormSection> sections,
                                Map<String, double[]> values, String formType,
                                CellStyle header, CellStyle subHeader, CellStyle label,
                                CellStyle totalLabel, CellStyle value, CellStyle totalValue) {
        Sheet sheet = workbook.createSheet(sheetName);
        List<Integer> months = Arrays.asList(0,1,2,3,4,5,6,7,8,9,10,11,12);
        int rowNum = 0;
        Row monthRow = sheet.createRow(rowNum++);
        Row groupRow = sheet.createRow(rowNum++);

        monthRow.createCell(0).setCellStyle(header);
        // Column A is merged across both header rows, and the cell in row 1 is styled too so the
        // merged block is filled and bordered throughout.
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
        groupRow.createCell(0).setCellStyle(header);

        String[] headers = "103".equals(formType)
                ? new String[]{"Base imponible", "Impuesto retenido", "Otros / Pago"}
                : new String[]{"Valor Bruto / Base", "Valor Neto", "Impuesto / Otros"};

        int col = 1;
        for (Integer month : months) {
            Cell monthCell = monthRow.createCell(col);
            monthCell.setCellValue(MONTH_LONG_NAMES[month]);
            monthCell.setCellStyle(subHeader);
            // The month caption is merged across its three sub-columns.
            sheet.addMergedRegion(new CellRangeAddress(0, 0, col, col + 2));
            for (int i = 0; i < 3; i++) {
                Cell c = groupRow.createCell(col + i);
                c.setCellValue(headers[i]);
                c.setCellStyle(header);
            }
            col += 3;
        }

        for (FormSection section : sections) {
            Row sectionRow = sheet.createRow(rowNum++);
            Cell title = sectionRow.createCell(0);
            title.setCellValue(section.title());
            title.setCellStyle(header);
            // The section title spans columns 0 to 39, and every cell in that span is styled
            // because a merged range takes its fill and borders from its individual cells.
            sheet.addMergedRegion(new CellRangeAddress(sectionRow.getRowNum(), sectionRow.getRowNum(), 0, 39));
            for (int c = 1; c <= 39; c++) sectionRow.createCell(c).setCellStyle(header);

            for (FormLine line : section.lines()) {
                Row row = sheet.createRow(rowNum++);
                Cell labelCell = row.createCell(0);
                labelCell.setCellValue(line.label());
                labelCell.setCellStyle(line.isTotal() ? totalLabel : label);
                int cellIndex = 1;
                for (Integer month : months) {
                    Cell c1 = row.createCell(cellIndex++);
                    c1.setCellValue(valueAt(values, line.firstCode(), month));
                    c1.setCellStyle(line.isTotal() ? totalValue : value);
                    Cell c2 = row.createCell(cellIndex++);
                    c2.setCellValue(valueAt(values, line.secondCode(), month));
                    c2.setCellStyle(line.isTotal() ? totalValue : value);
                    Cell c3 = row.createCell(cellIndex++);
                    c3.setCellValue(valueAt(values, line.thirdCode(), month));
                    c3.setCellStyle(line.isTotal() ? totalValue : value);
                }
            }
        }
        // Widths are in units of 1/256 of a character: 72 characters for labels and 14 for each
        // value column.
        sheet.setColumnWidth(0, 72 * 256);
        for (int c = 1; c <= 39; c++) sheet.setColumnWidth(c, 14 * 256);
    }

    /**
     * Lists every box code present in the sums, one row each, with 13 slot columns headed by
     * MONTH_SHORT_NAMES. Codes sort numerically when both parse as integers, so '499' comes before
     * '3140' even though text order would reverse them; a code that is not an integer falls back
     * to text comparison. Arrays shorter than 13 slots are padded with zeros.
     */
    private void writeDataSheet(Workbook workbook, String sheetName, Map<String, double[]> values, CellStyle valueStyle) {
        Sheet sheet = workbook.createSheet(sheetName);
        Row head = sheet.createRow(0);
        head.createCell(0).setCellValue("CASILLERO");
        for (int i = 0; i < MONTH_SHORT_NAMES.length; i++) head.createCell(i + 1).setCellValue(MONTH_SHORT_NAMES[i]);
        List<String> codes = new ArrayList<>(values.keySet());
        codes.sort((a, b) -> {
            try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
            catch (Exception ex) { return a.compareTo(b); }
        });
        int rowNum = 1;
        for (String code : codes) {
            Row row = sheet.createRow(rowNum++);
            row.createCell(0).setCellValue(code);
            double[] arr = values.get(code);
            for (int i = 0; i < 13; i++) {
                Cell cell = row.createCell(i + 1);
                cell.setCellValue(arr != null && i < arr.length ? arr[i] : 0);
                cell.setCellStyle(valueStyle);
            }
        }
        sheet.setColumnWidth(0, 16 * 256);
        for (int i = 1; i <= 13; i++) sheet.setColumnWidth(i, 14 * 256);
    }

    /**
     * Writes one unstyled row per cached import, with year and month as numeric cells; columns are
     * autosized after all rows exist so they fit the widest value.
     */
    private void writeFilesSheet(Workbook workbook, List<ImportRecord> records) {
        Sheet sheet = workbook.createSheet("ARCHIVOS");
        Row head = sheet.createRow(0);
        String[] headers = {"FORMULARIO", "AÑO", "MES", "RUC LEÍDO", "ARCHIVO", "RUTA", "IMPORTADO"};
        for (int i = 0; i < headers.length; i++) head.createCell(i).setCellValue(headers[i]);
        int row = 1;
        for (ImportRecord record : records) {
            Row r = sheet.createRow(row++);
            r.createCell(0).setCellValue(record.getFormType());
            r.createCell(1).setCellValue(record.getFiscalYear());
            r.createCell(2).setCellValue(record.getFiscalMonth());
            r.createCell(3).setCellValue(record.getRuc());
            r.createCell(4).setCellValue(record.getSourceFile());
            r.createCell(5).setCellValue(record.getSourcePath());
            r.createCell(6).setCellValue(record.getImportedAt());
        }
        for (int i = 0; i < headers.length; i++) sheet.autoSizeColumn(i);
    }

    private void setThinBorders(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    private Button makeButton(String text, boolean primary) {
        Button button = new Button(text);
        button.getStyleClass().add(primary ? "primary-button" : "secondary-button");
        return button;
    }

    /**
     * Removes every non-digit, so '0991234567-001' becomes '0991234567001'. Null becomes an empty
     * string, which fails the 13-digit check in importFiles.
     */
    private String digitsOnly(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /**
     * Null-safe lowercasing with Locale.ROOT, so case folding does not depend on the default
     * locale; because of the trim, a query of only spaces counts as blank.
     */
    private String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * The header text depends on the alert type. The application stylesheet is attached when the
     * resource exists, and any failure doing so is ignored so the alert still appears. showAndWait
     * blocks, so callers continue only after the alert is dismissed.
     */
    private void showAlert(String message, Alert.AlertType type) {
        Alert alert = new Alert(type, message, ButtonType.OK);
        alert.initOwner(stage);
        alert.setHeaderText(type == Alert.AlertType.ERROR ? "No se pudo completar la operación"
                : type == Alert.AlertType.WARNING ? "Atención requerida" : "Gestión 360");
        try {
            URL css = TaxFormsPane.class.getResource("/com/pritelor/taxengine/app.css");
            if (css != null) alert.getDialogPane().getStylesheets().add(css.toExternalForm());
        } catch (Exception ignored) { }
        alert.showAndWait();
    }

    /**
     * One visual row: the three codes fill the three sub-columns of each slot in order, and an
     * empty code leaves that cell at 0.00. isTotal switches to the highlighted total styles, both
     * on screen and in Excel.
     */
    private record FormLine(String label, String firstCode, String secondCode, String thirdCode, boolean isTotal) {}
    /**
     * A titled group of lines. On screen it is dropped when none of its lines pass the filters; in
     * Excel it is always written.
     */
    private record FormSection(String title, List<FormLine> lines) {}

    /**
     * Pixel sizes shared by labels, headers, rows and spacers. COLUMN_WIDTH is one slot's block,
     * split into three 110-pixel cells, and HEADER_HEIGHT must equal the 28 + 30 pixels of the two
     * header rows.
     */
    private static final double LABEL_WIDTH = 430;
    private static final double COLUMN_WIDTH = 330;
    private static final double ROW_HEIGHT = 42;
    private static final double SECTION_HEIGHT = 32;
    private static final double HEADER_HEIGHT = 58;

    /**
     * Fixed layout for the 104 grid and sheet. Line order is display order, and each line's codes
     * are the ones read into its three columns. Codes not listed here never appear in the visual
     * grid but still appear in FORM104_DATOS. Because the list is static, it is initialized when
     * the class loads, before any instance uses it.
     */
    private static final List<FormSection> sections104 = List.of(
            new FormSection("VENTAS", List.of(
                    new FormLine("Ventas locales gravadas tarifa diferente de cero (401 / 411 / 421)", "401", "411", "421", false),
                    new FormLine("Ventas de activos fijos gravadas tarifa diferente de cero (402 / 412 / 422)", "402", "412", "422", false),
                    new FormLine("Ventas locales gravadas tarifa variable (410 / 420 / 430)", "410", "420", "430", false),
                    new FormLine("Ventas locales gravadas tarifa 5% (425)", "425", "", "", false),
                    new FormLine("IVA diferencia ventas vs NC · ajuste a pagar (423)", "", "", "423", false),
                    new FormLine("IVA diferencia ventas vs NC · ajuste a favor (424)", "", "", "424", false),
                    new FormLine("Ventas locales tarifa 0% sin derecho a crédito tributario (403 / 413)", "403", "413", "", false),
                    new FormLine("Ventas activos fijos tarifa 0% sin derecho a crédito tributario (404 / 414)", "404", "414", "", false),
                    new FormLine("Ventas locales tarifa 0% con derecho a crédito tributario (405 / 415)", "405", "415", "", false),
                    new FormLine("Ventas activos fijos tarifa 0% con derecho a crédito tributario (406 / 416)", "406", "416", "", false),
                    new FormLine("Exportaciones de bienes (407 / 417)", "407", "417", "", false),
                    new FormLine("Exportaciones de servicios (408 / 418)", "408", "418", "", false),
                    new FormLine("TOTAL VENTAS Y OTRAS OPERACIONES (409 / 419)", "409", "419", "", true)
            )),
            new FormSection("OTRAS OPERACIONES", List.of(
                    new FormLine("Transferencias no objeto o exentas de IVA (431 / 441)", "431", "441", "", false),
                    new FormLine("Notas de crédito tarifa 0% por compensar próximo mes (442)", "", "442", "", false),
                    new FormLine("Notas de crédito tarifa diferente de cero por compensar próximo mes (443 / 453)", "", "443", "453", false),
                    new FormLine("Notas de débito tarifa diferente de cero por compensar próximo mes (434 / 444 / 454)", "434", "444", "454", false)
            )),
            new FormSection("COMPRAS", List.of(
                    new FormLine("Adquisiciones y pagos gravados tarifa diferente de cero con derecho a crédito tributario (500 / 510 / 520)", "500", "510", "520", false),
                    new FormLine("Activos fijos gravados tarifa diferente de cero con derecho a crédito tributario (501 / 511 / 521)", "501", "511", "521", false),
                    new FormLine("Adquisiciones gravadas tarifa diferente de cero sin derecho a crédito tributario (502 / 512 / 522)", "502", "512", "522", false),
                    new FormLine("Adquisiciones gravadas tarifa 5% con derecho a crédito tributario (503 / 513 / 523)", "503", "513", "523", false),
                    new FormLine("Otras adquisiciones gravadas tarifa diferente de cero sin derecho a crédito tributario (504 / 514 / 524)", "504", "514", "524", false),
                    new FormLine("Importaciones de servicios gravados tarifa diferente de cero (505 / 515 / 525)", "505", "515", "525", false),
                    new FormLine("IVA diferencia adquisiciones vs NC · ajuste positivo al crédito tributario (526)", "", "", "526", false),
                    new FormLine("IVA diferencia adquisiciones vs NC · ajuste negativo al crédito tributario (527)", "", "", "527", false),
                    new FormLine("Importaciones de bienes tarifa 0% / negocios populares hasta 2021 (506 / 516)", "506", "516", "", false),
                    new FormLine("Adquisiciones y pagos tarifa 0% (507 / 517)", "507", "517", "", false),
                    new FormLine("TOTAL ADQUISICIONES Y PAGOS (508 / 518 / 529)", "508", "518", "529", true)
            )),
            new FormSection("OTRAS ADQUISICIONES Y PAGOS", List.of(
                    new FormLine("Adquisiciones no objeto de IVA (531 / 541)", "531", "541", "", false),
                    new FormLine("Adquisiciones exentas de IVA (532 / 542)", "532", "542", "", false),
                    new FormLine("Notas de crédito tarifa 0% por compensar próximo mes (543)", "", "543", "", false),
                    new FormLine("Notas de crédito tarifa diferente de cero por compensar próximo mes (544 / 554)", "", "544", "554", false),
                    new FormLine("Pagos netos por reembolsos / intermediación (535 / 545 / 555)", "535", "545", "555", false)
            ))
    );

    /**
     * Fixed layout for the 103 grid. Most lines pair two codes in the first two columns and leave
     * the third empty, while each line in the totals section puts its single code in the middle
     * column.
     */
    private static final List<FormSection> sections103 = List.of(
            new FormSection("RETENCIONES EN LA FUENTE · BASE E IMPUESTO RETENIDO", List.of(
                    new FormLine("Honorarios profesionales y demás pagos por servicios relacionados con título profesional (303 / 353)", "303", "353", "", false),
                    new FormLine("Servicios donde prevalece el intelecto no relacionados con título profesional (304 / 354)", "304", "354", "", false),
                    new FormLine("Comisiones y demás pagos por intermediación (307 / 357)", "307", "357", "", false),
                    new FormLine("Regalías, marcas, patentes y derechos similares (308 / 358)", "308", "358", "", false),
                    new FormLine("Cánones, derechos de autor y otros derechos (309 / 359)", "309", "359", "", false),
                    new FormLine("Servicios técnicos, administrativos, consultoría y similares (310 / 360)", "310", "360", "", false),
                    new FormLine("Arrendamiento de bienes inmuebles (312 / 362)", "312", "362", "", false),
                    new FormLine("Utilidades, dividendos o beneficios distribuidos (314 / 364)", "314", "364", "", false),
                    new FormLine("Seguros, reaseguros y cesiones (319 / 369)", "319", "369", "", false),
                    new FormLine("Rendimientos financieros (320 / 370)", "320", "370", "", false),
                    new FormLine("Loterías, rifas, apuestas y similares (322 / 372)", "322", "372", "", false),
                    new FormLine("Compra de bienes muebles de naturaleza corporal (323 / 373)", "323", "373", "", false),
                    new FormLine("Compra de bienes y actividades agropecuarias / afines (324 / 374)", "324", "374", "", false),
                    new FormLine("Otras compras de bienes y servicios (325 / 375)", "325", "375", "", false),
                    new FormLine("Pagos al exterior sujetos a retención general (332 / 382)", "332", "382", "", false),
                    new FormLine("Pagos al exterior por servicios (333 / 383)", "333", "383", "", false),
                    new FormLine("Pagos al exterior por regalías, asistencia técnica u otros derechos (334 / 384)", "334", "384", "", false),
                    new FormLine("Otros conceptos de retención – grupo 339 / 389", "339", "389", "", false),
                    new FormLine("Otros conceptos de retención – grupo 342 / 392", "342", "392", "", false),
                    new FormLine("Otros conceptos de retención – grupo 343 / 393", "343", "393", "", false),
                    new FormLine("Otros conceptos de retención – grupo 344 / 394", "344", "394", "", false),
                    new FormLine("Otros conceptos de retención – grupo 345 / 395", "345", "395", "", false),
                    new FormLine("Otros conceptos de retención – grupo 346 / 396", "346", "396", "", false),
                    new FormLine("Otros conceptos de retención – grupo 347 / 397", "347", "397", "", false),
                    new FormLine("Otros conceptos de retención – grupo 348 / 398", "348", "398", "", false),
                    new FormLine("Resumen del período de retenciones (349 / 399)", "349", "399", "", false),
                    new FormLine("Retenciones especiales / adicionales (3140 / 3640)", "3140", "3640", "", false)
            )),
            new FormSection("TOTALES Y PAGO", List.of(
                    new FormLine("Total impuesto retenido del período (499)", "", "499", "", true),
                    new FormLine("Crédito tributario / pago previo aplicable (501)", "", "501", "", false),
                    new FormLine("Saldo a pagar / impuesto causado (902)", "", "902", "", false),
                    new FormLine("Total pagado (999)", "", "999", "", false)
            ))
    );
}
