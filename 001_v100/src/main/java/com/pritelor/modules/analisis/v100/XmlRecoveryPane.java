/*
 * Builds a JavaFX pane that gathers 49-digit access keys for one chosen month and queries the SRI
 * offline authorization SOAP service for each marked key on a background thread. Recovered XML is
 * written into a folder under the application data directory. Keys come from a dialog, a TXT/CSV
 * file or an Excel workbook, and all of them pass through addAccessKey, which filters by month and
 * sets each item's starting status from any file already on disk. The shared state is
 * itemsByAccessKey plus the running flag, both touched only on the FX thread. startRecovery hands
 * a snapshot of pending items to the worker, which posts each result back through
 * Platform.runLater. When a run ends, the whole table is exported as a CSV log into the same
 * folder.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.modules.sri.recovery.SriAuthorizedXml;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Recuperación de XML del SRI.
 *
 * <p>Importa claves de acceso manualmente, por TXT o por las hojas de
 * documentos y retenciones de un Excel, y consulta una por una el servicio
 * offline de autorización del SRI. Los XML obtenidos se guardan en una
 * carpeta local propia.
 */
final class XmlRecoveryPane extends BorderPane {
    /**
     * Every key is POSTed to this endpoint, which the system property sri.authorization.url can
     * point elsewhere. The client never follows redirects, so a 302 from it is reported as its own
     * status instead of being chased.
     */
    private static final String SRI_AUTHORIZATION_URL = System.getProperty("sri.authorization.url",
            "https://cel.sri.gob.ec/comprobantes-electronicos-ws/AutorizacionComprobantesOffline");
    /**
     * A body larger than this, about 6 MB, is rejected before parsing. The handler reads the whole
     * body into a byte array, so the limit applies after the download, not during it.
     */
    private static final int MAX_RESPONSE_BYTES = 6_000_000;
    /**
     * These two statuses also classify files already on disk. XML_AUTORIZADO items are left out of
     * every run. FIRMADO_SIN_VERIFICAR items stay eligible, so they can be queried again and
     * possibly upgraded.
     */
    private static final String STATUS_XML_AUTORIZADO = "XML_AUTORIZADO";
    private static final String STATUS_FIRMADO_SIN_VERIFICAR = "FIRMADO_SIN_VERIFICAR";
    private static final String DETAIL_FIRMADO_SIN_VERIFICAR = "XML recuperado y guardado; firma no verificada criptográficamente. Sin envoltorio oficial de autorización; puede volver a consultar.";
    private static final String DETAIL_XML_AUTORIZADO = "XML RECUPERADO Y GUARDADO";

    private final Stage stage;
    private final ComboBox<YearMonth> monthSelector = new ComboBox<>();
    private final ComboBox<String> documentTypeFilter = new ComboBox<>();
    private final TableView<RecoveryItem> itemTable = new TableView<>();
    /**
     * Keyed by access key, so importing the same key twice leaves a single item. LinkedHashMap
     * keeps import order for the table, the run order and the CSV. The worker never touches this
     * map; it only updates item fields through runLater.
     */
    private final LinkedHashMap<String, RecoveryItem> itemsByAccessKey = new LinkedHashMap<>();
    private final Label statusLabel = new Label("Sin consultas iniciadas");
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Button startButton = new Button("Consultar seleccionados");
    private final Button stopButton = new Button("Detener después del actual");
    /**
     * Set by the stop button and read by the worker before each key. The request already in flight
     * always completes.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Guards every handler that edits the list or the selection while a run is active. It is
     * written only on the FX thread, in startRecovery and in the completion runnable.
     */
    private boolean running = false;
    /**
     * Recovered XML goes into the xml_recuperados subfolder, and the automatic CSV log goes
     * directly into this folder.
     */
    private final Path recoveryDir = DataPaths.get().dataDir()
            .resolve("xml-recovery360");

    /**
     * Reads characters 8 and 9, the two digits right after the ddMMyyyy date that yearMonthOf
     * parses. For example, a key whose ninth and tenth digits are "07" maps to "Retenciones". The
     * returned labels must match the documentTypeFilter entries exactly, because
     * matchesDocumentFilter compares them with equals. Items are only created from 49-digit keys,
     * so the "No identificado" branch is not reached through addAccessKey.
     */
    private static String documentTypeOf(String accessKey) {
        if (accessKey == null || !accessKey.matches("[0-9]{49}")) {
            return "No identificado";
        }
        String code = accessKey.substring(8, 10);
        return switch (code) {
            case "01" -> "Facturas";
            case "03" -> "Liquidaciones";
            case "04" -> "Notas de crédito";
            case "05" -> "Notas de débito";
            case "07" -> "Retenciones";
            default -> "Otros / no identificado";
        };
    }

    XmlRecoveryPane(Stage stage) {
        this.stage = stage;
        buildUi();
    }

    private void buildUi() {
        setPadding(new Insets(16));

        Label title = new Label("Recuperación XML SRI · Consulta de comprobantes");
        title.getStyleClass().add("page-title");
        title.setStyle("-fx-font-size:22px;");
        Label subtitle = new Label("Motor SOAP experimental, consultas individuales por clave de acceso. Si el SRI devuelve cero autorizaciones, no significa que el comprobante sea inválido. No modifica la base de Documentos Tributarios.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("muted");

        // Offers the current month and the three months before it, four entries with the newest
        // first. The list is built once, so it stays fixed for the life of the pane.
        YearMonth current = YearMonth.now();
        for (int offset = 0; offset <= 3; offset++) {
            monthSelector.getItems().add(current.minusMonths(offset));
        }
        monthSelector.setValue(current);
        monthSelector.setPrefWidth(145);
        // Shows a month as two-digit month, a slash and the year; fromString parses the same
        // MM/yyyy shape back.
        monthSelector.setConverter(new StringConverter<>() {
            @Override public String toString(YearMonth value) {
                return value == null ? "" : "%02d/%d".formatted(value.getMonthValue(), value.getYear());
            }
            @Override public YearMonth fromString(String value) {
                return YearMonth.parse(value, DateTimeFormatter.ofPattern("MM/yyyy"));
            }
        });
        Label monthsHint = new Label("Rango de trabajo: mes actual y tres meses anteriores. La disponibilidad real depende de la respuesta del SRI.");
        monthsHint.setWrapText(true);
        HBox monthBox = new HBox(10, new Label("Período a recuperar"), monthSelector, monthsHint);
        monthBox.setAlignment(Pos.CENTER_LEFT);

        documentTypeFilter.getItems().setAll("Todos", "Facturas", "Notas de crédito",
                "Notas de débito", "Liquidaciones", "Retenciones", "Otros / no identificado");
        documentTypeFilter.setValue("Todos");
        documentTypeFilter.setPrefWidth(190);
        // Changing the type filter only rebuilds the visible rows. Marks on items that become
        // hidden are kept and still count in the status line and in the next run.
        documentTypeFilter.valueProperty().addListener((obs, oldValue, newValue) -> refreshView());
        Button selectFiltered = new Button("Seleccionar filtrados");
        Button clearFiltered = new Button("Desmarcar filtrados");
        Button clearAll = new Button("Desmarcar todos");
        Button retryNoEnvelope = new Button("Reintentar sin envoltorio");
        // Re-marks every FIRMADO_SIN_VERIFICAR item that passes the current filter so it can be
        // queried again. It only adds marks and never clears others.
        retryNoEnvelope.setOnAction(event -> {
            if (running) return;
            int marked = 0;
            for (RecoveryItem item : itemsByAccessKey.values()) {
                if (matchesDocumentFilter(item) && STATUS_FIRMADO_SIN_VERIFICAR.equals(item.status)) {
                    item.selected = true;
                    marked++;
                }
            }
            refreshView();
            if (marked == 0) showMessage("No hay XML firmados sin envoltorio en el filtro actual.", false);
        });
        // Each selection button returns early during a run. The worker already iterates a
        // snapshot, so marks changed mid-run would only confuse the count.
        selectFiltered.setOnAction(event -> {
            if (running) return;
            for (RecoveryItem item : itemsByAccessKey.values()) {
                if (matchesDocumentFilter(item)) item.selected = true;
            }
            refreshView();
        });
        clearFiltered.setOnAction(event -> {
            if (running) return;
            for (RecoveryItem item : itemsByAccessKey.values()) {
                if (matchesDocumentFilter(item)) item.selected = false;
            }
            refreshView();
        });
        clearAll.setOnAction(event -> {
            if (running) return;
            itemsByAccessKey.values().forEach(item -> item.selected = false);
            refreshView();
        });
        HBox selectionButtons = new HBox(8, new Label("Tipo de documento"), documentTypeFilter,
                selectFiltered, clearFiltered, clearAll, retryNoEnvelope);
        selectionButtons.setAlignment(Pos.CENTER_LEFT);

        Button addManual = new Button("Agregar clave manual");
        Button importTxt = new Button("Importar TXT SRI");
        Button importExcel = new Button("Importar Excel Gestión 360");
        Button clearTable = new Button("Limpiar tabla");
        Button exportCsv = new Button("Exportar CSV");
        Button openFolder = new Button("Abrir carpeta de resultados");
        startButton.getStyleClass().add("primary-button");
        stopButton.setDisable(true);

        addManual.setOnAction(event -> showManualKeyDialog());
        importTxt.setOnAction(event -> importTxtFile());
        importExcel.setOnAction(event -> importExcelFile());
        // Ignored while running, so the worker's items never disappear from the map under it.
        clearTable.setOnAction(event -> {
            if (!running) {
                itemsByAccessKey.clear();
                refreshView();
            }
        });
        exportCsv.setOnAction(event -> exportCsvWithDialog());
        // The folder is created first so the desktop open call always has a directory to show. Any
        // failure, including a desktop without open support, ends in an error dialog.
        openFolder.setOnAction(event -> {
            try {
                Files.createDirectories(recoveryDir);
                Desktop.getDesktop().open(recoveryDir.toFile());
            } catch (Exception e) {
                showMessage(e.getMessage(), true);
            }
        });
        startButton.setOnAction(event -> startRecovery());
        stopButton.setOnAction(event -> stopRequested.set(true));

        FlowPane actions = new FlowPane(8, 8, addManual, importTxt, importExcel,
                startButton, stopButton, exportCsv, openFolder, clearTable);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        setTop(new VBox(10, title, subtitle, monthBox, actions, selectionButtons, progressBar, statusLabel));

        // Cell text is read straight from plain item fields. After an item is changed,
        // itemTable.refresh() or refreshView() is needed before the change shows.
        addColumn("Seleccionar", item -> item.selected ? "Sí" : "No", 75);
        addColumn("Tipo documento", item -> item.documentType, 155);
        addColumn("Clave de acceso", item -> item.accessKey, 360);
        addColumn("Estado", item -> item.status, 190);
        addColumn("HTTP", item -> item.httpCode, 65);
        addColumn("Detalle", item -> item.detail, 420);
        // The context menu flips only the clicked row's mark and repaints the cells. The marked
        // count in statusLabel changes only on the next refreshView.
        itemTable.setRowFactory(table -> {
            TableRow<RecoveryItem> row = new TableRow<>();
            MenuItem toggle = new MenuItem("Marcar / Desmarcar consulta");
            toggle.setOnAction(event -> {
                if (!row.isEmpty()) {
                    row.getItem().selected = !row.getItem().selected;
                    itemTable.refresh();
                }
            });
            row.setContextMenu(new ContextMenu(toggle));
            return row;
        });
        itemTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        setCenter(itemTable);
        statusLabel.getStyleClass().add("muted");
        // Changing the month drops every imported key, because each key is valid only for the
        // month encoded in it. The selector is also disabled during runs.
        monthSelector.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (!running) {
                itemsByAccessKey.clear();
                refreshView();
            }
        });
    }

    /**
     * The wrapper is rebuilt each time a cell asks for its value. Columns therefore reflect the
     * item fields at the last refresh and are never bound to them.
     */
    private void addColumn(String title, Function<RecoveryItem, String> value,
            double width) {
        TableColumn<RecoveryItem, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(value.apply(data.getValue())));
        column.setPrefWidth(width);
        itemTable.getColumns().add(column);
    }

    /**
     * The first eight digits are read as ddMMyyyy. Any invalid date, such as day 32, makes the
     * parse throw and returns null. Null never equals the selected month, so that key is rejected.
     */
    private YearMonth yearMonthOf(String accessKey) {
        try {
            return YearMonth.from(LocalDate.parse(accessKey.substring(0, 8),
                    DateTimeFormatter.ofPattern("ddMMyyyy")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Silently drops tokens that are not 49 digits and keys from another month. That lets imports
     * from mixed files keep only the current period. computeIfAbsent leaves an existing item
     * untouched, so a repeated key keeps its status and mark.
     */
    private void addAccessKey(String raw) {
        if (!raw.matches("\\d{49}")) return;
        YearMonth month = yearMonthOf(raw);
        // The selector is given a value in buildUi and has no empty choice, so getValue is not
        // null here.
        if (!monthSelector.getValue().equals(month)) return;
        itemsByAccessKey.computeIfAbsent(raw, accessKey -> {
            RecoveryItem item = new RecoveryItem(accessKey);
            // A file left by an earlier session decides the starting status. REVISAR_ARCHIVO and
            // XML_AUTORIZADO both keep the key out of runs, so such a file is never overwritten by
            // a new query.
            Path file = recoveryDir.resolve("xml_recuperados").resolve(accessKey + ".xml");
            if (Files.isRegularFile(file)) {
                try {
                    Document document = parseSecureXml(Files.readAllBytes(file));
                    // getLocalName depends on namespace-aware parsing, which parseSecureXml turns
                    // on. An authorization envelope has root autorizacion, while a bare signed
                    // voucher has another root that carries claveAcceso.
                    boolean authorization = "autorizacion".equals(
                            document.getDocumentElement().getLocalName());
                    if (authorization && "AUTORIZADO".equalsIgnoreCase(
                            childText(document.getDocumentElement(), "estado"))) {
                        item.status = STATUS_XML_AUTORIZADO;
                        item.detail = DETAIL_XML_AUTORIZADO;
                    } else if (!authorization
                            && accessKey.equals(childText(document.getDocumentElement(), "claveAcceso"))) {
                        item.status = STATUS_FIRMADO_SIN_VERIFICAR;
                        item.detail = DETAIL_FIRMADO_SIN_VERIFICAR;
                    } else {
                        item.status = "REVISAR_ARCHIVO";
                        item.detail = "Archivo local existente requiere revisión; no se sobrescribe";
                    }
                } catch (Exception e) {
                    item.status = "REVISAR_ARCHIVO";
                    item.detail = "Archivo local no legible; no se sobrescribe";
                }
            }
            return item;
        });
    }

    private void showManualKeyDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(stage);
        dialog.setTitle("Clave de acceso SRI");
        // This dialog repeats the format and month checks that addAccessKey makes silently, so a
        // manual entry gets an explicit error message instead.
        dialog.setHeaderText("Ingrese 49 dígitos del período " + monthSelector.getValue());
        dialog.showAndWait().ifPresent(value -> {
            String key = value.trim();
            if (!key.matches("\\d{49}")) {
                showMessage("La clave de acceso debe tener exactamente 49 dígitos.", true);
                return;
            }
            if (!monthSelector.getValue().equals(yearMonthOf(key))) {
                showMessage("La fecha de emisión codificada en la clave no corresponde al período seleccionado.", true);
                return;
            }
            addAccessKey(key);
            refreshView();
        });
    }

    /**
     * Lines are split on tab, semicolon or comma, and double quotes are stripped. For example, the
     * line "KEY";x yields the token KEY and the token x, and x is dropped by the 49-digit check.
     */
    private void importTxtFile() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT SRI", "*.txt", "*.csv"));
        File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                for (String token : line.split("[\\t;,]")) addAccessKey(token.replace("\"", "").trim());
            }
            refreshView();
        } catch (Exception e) {
            showMessage(e.getMessage(), true);
        }
    }

    /**
     * Only sheets whose upper-cased name contains DOC or RETENC are read. Each sheet searches for
     * its own header, and any read error aborts the whole import with an error dialog.
     */
    private void importExcelFile() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel GESTIÓN 360", "*.xlsx"));
        File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        try (InputStream input = Files.newInputStream(file.toPath());
             Workbook workbook = WorkbookFactory.create(input)) {
            DataFormatter formatter = new DataFormatter();
            for (Sheet sheet : workbook) {
                String name = sheet.getSheetName().toUpperCase(Locale.ROOT);
                if (!name.contains("DOC") && !name.contains("RETENC")) continue;
                // Rows are scanned until one holds a cell reading "Clave de acceso", ignoring
                // spaces and case. That header row and every row above it are skipped. If the
                // header text appears twice in the same row, the rightmost match wins. If a sheet
                // has no header, nothing is imported from it.
                int columnIndex = -1;
                for (Row row : sheet) {
                    if (columnIndex < 0) {
                        for (Cell cell : row) {
                            if (formatter.formatCellValue(cell).replace(" ", "").equalsIgnoreCase("Clavedeacceso")) {
                                columnIndex = cell.getColumnIndex();
                            }
                        }
                        continue;
                    }
                    Cell cell = row.getCell(columnIndex);
                    // DataFormatter returns the text as it is displayed, so a key stored as text
                    // reaches addAccessKey unchanged.
                    if (cell != null) addAccessKey(formatter.formatCellValue(cell).trim());
                }
            }
            refreshView();
        } catch (Exception e) {
            showMessage(e.getMessage(), true);
        }
    }

    private boolean matchesDocumentFilter(RecoveryItem item) {
        String filter = documentTypeFilter.getValue();
        return "Todos".equals(filter) || Objects.equals(item.documentType, filter);
    }

    /**
     * Builds a fresh list from the map on every call, so the table always shows import order. The
     * marked count uses the same exclusions as startRecovery, so it matches the number the next
     * run will confirm. It also includes items hidden by the filter.
     */
    private void refreshView() {
        itemTable.setItems(FXCollections.observableArrayList(itemsByAccessKey.values().stream()
                .filter(this::matchesDocumentFilter).toList()));
        long selected = itemsByAccessKey.values().stream()
                .filter(item -> item.selected
                        && !STATUS_XML_AUTORIZADO.equals(item.status)
                        && !"RECUPERADO".equals(item.status)
                        && !"REVISAR_ARCHIVO".equals(item.status))
                .count();
        // During a run the label is bound to the run's message and keeps it.
        if (!statusLabel.textProperty().isBound()) statusLabel.setText("Período %s · %d visibles / %d importados · %d marcados (incluidos filtros ocultos). Carpeta local independiente.".formatted(
                monthSelector.getValue(), itemTable.getItems().size(), itemsByAccessKey.size(), selected));
    }

    private void startRecovery() {
        if (running) return;
        // The pending snapshot is fixed here. Items marked or imported after this point are not
        // part of the run.
        List<RecoveryItem> pending = itemsByAccessKey.values().stream()
                .filter(item -> item.selected && !STATUS_XML_AUTORIZADO.equals(item.status)
                        && !"RECUPERADO".equals(item.status) && !"REVISAR_ARCHIVO".equals(item.status)).toList();
        if (pending.isEmpty()) {
            showMessage("No hay claves marcadas y pendientes en el período. Use Seleccionar filtrados.", false);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Se consultarán " + pending.size() + " claves por SOAP, sin reintentos automáticos. ¿Continuar?",
                ButtonType.YES, ButtonType.NO);
        confirm.initOwner(stage);
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        // The controls below are disabled so the month and filter cannot change the list while the
        // worker reads its snapshot.
        running = true;
        stopRequested.set(false);
        startButton.setDisable(true);
        stopButton.setDisable(false);
        monthSelector.setDisable(true);
        documentTypeFilter.setDisable(true);
        progressBar.setProgress(0);

        Task<Void> task = new Task<>() {
            @Override protected Void call() {
                int done = 0;
                // The stop flag is checked before each key. A stop therefore takes effect after
                // the current request, and the progress shows how many keys were started.
                for (RecoveryItem item : pending) {
                    if (stopRequested.get()) break;
                    done++;
                    updateMessage("Consultando " + done + " de " + pending.size() + " · " + item.accessKey);
                    AuthorizationResult result;
                    try {
                        // Any exception from the request, the parsing or the file writes becomes
                        // ERROR_CONEXION, with the exception class name and message shown in the
                        // detail.
                        result = queryAuthorization(item.accessKey);
                    } catch (Exception e) {
                        result = new AuthorizationResult(item.accessKey, "ERROR_CONEXION", "",
                                e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                    // A separate effectively final copy is needed so the runLater lambda can
                    // capture the result.
                    AuthorizationResult finalResult = result;
                    Platform.runLater(() -> {
                        item.status = finalResult.status();
                        item.httpCode = finalResult.httpCode();
                        item.detail = finalResult.detail();
                        // Only a confirmed authorization clears the mark. Every other outcome
                        // stays marked, so simply running again retries those keys.
                        if (STATUS_XML_AUTORIZADO.equals(item.status)) item.selected = false;
                        itemTable.refresh();
                    });
                    updateProgress(done, pending.size());
                }
                return null;
            }
        };
        // Both bindings must be removed in the completion runnable before statusLabel.setText.
        // Setting a bound property throws.
        statusLabel.textProperty().bind(task.messageProperty());
        progressBar.progressProperty().bind(task.progressProperty());
        // Runs on the FX thread after either success or failure. It re-enables the controls and
        // then overwrites registro_recuperacion.csv with every item, so the log always reflects
        // the latest run.
        Runnable done = () -> {
            statusLabel.textProperty().unbind();
            progressBar.progressProperty().unbind();
            running = false;
            startButton.setDisable(false);
            stopButton.setDisable(true);
            monthSelector.setDisable(false);
            documentTypeFilter.setDisable(false);
            statusLabel.setText("Consulta finalizada. Revise estados y exporte el reporte.");
            try {
                exportCsv(recoveryDir.resolve("registro_recuperacion.csv"));
            } catch (Exception e) {
                showMessage(e.getMessage(), true);
            }
        };
        task.setOnSucceeded(e -> done.run());
        task.setOnFailed(e -> done.run());
        // Daemon thread, so an unfinished run does not keep the application alive on exit.
        Thread worker = new Thread(task, "pritelor-recovery-soap");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The key goes straight into the SOAP body. That is acceptable only because addAccessKey
     * admits nothing but 49 digits. A new HttpClient is built for every call, with a 12-second
     * connect timeout and a 35-second request timeout.
     */
    private AuthorizationResult queryAuthorization(String accessKey) throws Exception {
        String soap = """
                <?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:aut="http://ec.gob.sri.ws.autorizacion"><soapenv:Header/><soapenv:Body><aut:autorizacionComprobante><claveAccesoComprobante>"""
                + accessKey + "</claveAccesoComprobante></aut:autorizacionComprobante></soapenv:Body></soapenv:Envelope>";
        HttpResponse<byte[]> response = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(12))
                .build()
                .send(HttpRequest.newBuilder(URI.create(SRI_AUTHORIZATION_URL))
                        .timeout(Duration.ofSeconds(35))
                        .header("Content-Type", "text/xml; charset=UTF-8")
                        .header("SOAPAction", "\"\"")
                        .POST(HttpRequest.BodyPublishers.ofString(soap))
                        .build(), HttpResponse.BodyHandlers.ofByteArray());
        String httpCode = String.valueOf(response.statusCode());
        // Any status other than 200 stops processing here. 302 gets its own status because
        // redirects are never followed.
        if (response.statusCode() != 200) {
            return new AuthorizationResult(accessKey, response.statusCode() == 302 ? "ERROR_REDIRECCION_SRI"
                    : "ERROR_HTTP", httpCode, "Consulta no completada");
        }
        if (response.body().length > MAX_RESPONSE_BYTES) {
            return new AuthorizationResult(accessKey, "RESPUESTA_EXCESIVA", httpCode, "Respuesta SOAP excede límite");
        }
        final Document document;
        try {
            document = parseSecureXml(response.body());
        } catch (Exception e) {
            return new AuthorizationResult(accessKey, "RESPUESTA_NO_XML", httpCode, e.getMessage());
        }
        // A SOAP Fault anywhere in the response, in any namespace, ends the query before any file
        // is written.
        if (document.getElementsByTagNameNS("*", "Fault").getLength() > 0) {
            return new AuthorizationResult(accessKey, "ERROR_SOAP_SRI", httpCode,
                    "El SRI devolvió un error SOAP; no se creó ningún XML");
        }
        // Any identificador element with text 80 is reported as out of range, following the
        // message in the returned detail. This check runs before the search for authorizations.
        NodeList officialCodes = document.getElementsByTagNameNS("*", "identificador");
        for (int i = 0; i < officialCodes.getLength(); i++) {
            if ("80".equals(officialCodes.item(i).getTextContent().trim())) {
                return new AuthorizationResult(accessKey, "FUERA_RANGO_SRI", httpCode,
                        "El SRI reportó código 80: fecha fuera del rango que admite este servicio");
            }
        }
        // Zero autorizacion elements is a result of its own, kept apart from an invalid voucher.
        NodeList authorizations = document.getElementsByTagNameNS("*", "autorizacion");
        if (authorizations.getLength() == 0) {
            return new AuthorizationResult(accessKey, "SIN_AUTORIZACION_DEVUELTA", httpCode,
                    "El SRI no entregó comprobante ni autorización; no equivale a comprobante inválido");
        }
        // Se prefiere una autorización oficial completa; si no la hay, se toma el primer comprobante firmado válido
        Element chosen = null;
        String chosenXml = "";
        boolean officiallyAuthorized = false;
        // Every candidate must have a blank or AUTORIZADO estado and a comprobante text that
        // parses. The parsed voucher must carry this claveAcceso, ambiente 2 and an XML-DSig
        // Signature. Because childText searches all descendants, the first element with that name
        // anywhere below wins.
        for (int i = 0; i < authorizations.getLength(); i++) {
            Element authorization = (Element) authorizations.item(i);
            String state = childText(authorization, "estado");
            if (!state.isBlank() && !"AUTORIZADO".equalsIgnoreCase(state)) continue;
            String authorizedXml = childText(authorization, "comprobante");
            if (authorizedXml.isBlank()) continue;
            final Document authorizedDocument;
            try {
                authorizedDocument = parseSecureXml(authorizedXml.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                continue;
            }
            Element root = authorizedDocument.getDocumentElement();
            if (!accessKey.equals(childText(root, "claveAcceso"))
                    || !"2".equals(childText(root, "ambiente"))
                    || authorizedDocument.getElementsByTagNameNS(
                    "http://www.w3.org/2000/09/xmldsig#", "Signature").getLength() == 0) continue;
            // A full official authorization also needs estado AUTORIZADO, numeroAutorizacion equal
            // to the key, a non-blank fechaAutorizacion and a production ambiente. The first such
            // candidate ends the loop. Otherwise the first candidate that only passed the voucher
            // checks is kept as a fallback.
            boolean auth = "AUTORIZADO".equalsIgnoreCase(childText(authorization, "estado"))
                    && accessKey.equals(childText(authorization, "numeroAutorizacion"))
                    && !childText(authorization, "fechaAutorizacion").isBlank()
                    && isProductionEnvironment(childText(authorization, "ambiente"));
            if (auth) {
                chosen = authorization;
                chosenXml = authorizedXml;
                officiallyAuthorized = true;
                break;
            }
            if (chosen == null) {
                chosen = authorization;
                chosenXml = authorizedXml;
            }
        }
        if (chosen == null) {
            // Gathers every non-blank estado for the detail. For example, two autorizaciones with
            // estados A and B give "A, B".
            StringBuilder states = new StringBuilder();
            for (int i = 0; i < authorizations.getLength(); i++) {
                String state = childText((Element) authorizations.item(i), "estado");
                if (!state.isBlank()) states.append(states.length() == 0 ? "" : ", ").append(state);
            }
            return new AuthorizationResult(accessKey, "SIN_XML_VALIDO", httpCode,
                    "No se obtuvo comprobante firmado válido. Estados SRI: " + states);
        }
        String xml = chosenXml;
        boolean authorized = officiallyAuthorized;
        // Only a full authorization is turned into an envelope by SriAuthorizedXml. If that
        // conversion throws, the raw signed comprobante is saved instead and reported as
        // unverified.
        if (authorized) {
            try {
                xml = SriAuthorizedXml.fromSoapAuthorization(chosen);
            } catch (Exception e) {
                authorized = false;
            }
        }
        byte[] content = xml.getBytes(StandardCharsets.UTF_8);
        Path outputDir = recoveryDir.resolve("xml_recuperados");
        Files.createDirectories(outputDir);
        Path output = outputDir.resolve(accessKey + ".xml");
        // An existing file is never overwritten blindly. An unreadable file is a conflict. An
        // authorized envelope is kept and reported as authorized whatever the new answer was. A
        // file with a different claveAcceso is a conflict.
        if (Files.exists(output)) {
            byte[] existing = Files.readAllBytes(output);
            final Document existingDocument;
            try {
                existingDocument = parseSecureXml(existing);
            } catch (Exception e) {
                return new AuthorizationResult(accessKey, "CONFLICTO_EXISTENTE", httpCode,
                        "El XML local es ilegible y se conserva para revisión");
            }
            boolean existingAuthorized = "autorizacion".equals(existingDocument.getDocumentElement().getLocalName())
                    && "AUTORIZADO".equalsIgnoreCase(childText(existingDocument.getDocumentElement(), "estado"));
            if (existingAuthorized) {
                return new AuthorizationResult(accessKey, STATUS_XML_AUTORIZADO, httpCode,
                        "XML RECUPERADO Y GUARDADO (archivo autorizado existente conservado)");
            }
            if (!accessKey.equals(childText(existingDocument.getDocumentElement(), "claveAcceso"))) {
                return new AuthorizationResult(accessKey, "CONFLICTO_EXISTENTE", httpCode,
                        "La clave del XML local no coincide; no se sobrescribe");
            }
            // If the new result is unverified, the existing file counts as a success only when its
            // bytes are identical to the new content.
            if (!authorized) {
                return Arrays.equals(existing, content)
                        ? new AuthorizationResult(accessKey, STATUS_FIRMADO_SIN_VERIFICAR, httpCode,
                        DETAIL_FIRMADO_SIN_VERIFICAR)
                        : new AuthorizationResult(accessKey, "CONFLICTO_EXISTENTE", httpCode,
                        "Otro XML firmado ya existe; no se sobrescribe");
            }
            // An upgrade is allowed only when the existing file is byte for byte the same signed
            // comprobante that the new authorization wraps.
            if (!Arrays.equals(existing, chosenXml.getBytes(StandardCharsets.UTF_8))) {
                return new AuthorizationResult(accessKey, "CONFLICTO_EXISTENTE", httpCode,
                        "El XML firmado existente difiere del comprobante autorizado; requiere revisión manual");
            }
            // The new content goes to a temporary file in the same folder and is re-parsed before
            // moving over the old file. A failed write or parse therefore leaves the old file
            // intact. After a successful move, deleteIfExists finds nothing; after a failure, it
            // removes the leftover.
            Path temporary = Files.createTempFile(outputDir, "upgrade-", ".xml");
            try {
                Files.write(temporary, content);
                parseSecureXml(Files.readAllBytes(temporary));
                Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
            return new AuthorizationResult(accessKey, STATUS_XML_AUTORIZADO, httpCode,
                    "XML RECUPERADO Y GUARDADO (actualizado desde XML firmado)");
        }
        // CREATE_NEW throws if the file appeared after the existence check. The worker then
        // records that exception as ERROR_CONEXION.
        Files.write(output, content, StandardOpenOption.CREATE_NEW);
        return new AuthorizationResult(accessKey,
                authorized ? STATUS_XML_AUTORIZADO : STATUS_FIRMADO_SIN_VERIFICAR, httpCode,
                authorized ? DETAIL_XML_AUTORIZADO : DETAIL_FIRMADO_SIN_VERIFICAR);
    }

    /**
     * Accepts 2 or the word PRODUCCION in any case, with or without the accent. The voucher check
     * in queryAuthorization accepts only 2.
     */
    private static boolean isProductionEnvironment(String environment) {
        return "2".equals(environment) || "PRODUCCION".equalsIgnoreCase(environment)
                || "PRODUCCIÓN".equalsIgnoreCase(environment);
    }

    /**
     * Namespace awareness is required for getLocalName and for every wildcard-namespace lookup.
     * Any document that declares a DOCTYPE throws, so callers treat it as unreadable. External
     * entities are disabled and external DTD and schema access are limited by the two attributes.
     */
    private static Document parseSecureXml(byte[] content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
    }

    /**
     * Wildcard namespace and all descendants, not just direct children. The first match in
     * document order is returned, trimmed. A missing element gives "", so callers treat missing
     * and blank the same way.
     */
    private static String childText(Element parent, String qualifiedName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", qualifiedName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    // Valores que empiezan como fórmula se prefijan con ' para que la hoja de cálculo no los evalúe
    private static String csvEscape(String value) {
        // Null becomes an empty field. Every field is quoted and inner quotes are doubled. For
        // example, =1+1 becomes "'=1+1" and a"b becomes "a""b".
        String safeValue = value == null ? "" : value;
        if (safeValue.matches("^[=+@-].*")) safeValue = "'" + safeValue;
        return "\"" + safeValue.replace("\"", "\"\"") + "\"";
    }

    /**
     * Writes every imported item, including those hidden by the filter, separated by semicolons.
     * An existing target is overwritten, and the parent folder is created first.
     */
    private void exportCsv(Path target) throws Exception {
        Files.createDirectories(target.getParent());
        StringBuilder content = new StringBuilder();
        content.append("Clave de acceso;Tipo de documento;Estado;HTTP;Detalle\n");
        for (RecoveryItem item : itemsByAccessKey.values()) {
            content.append(csvEscape(item.accessKey)).append(';')
                    .append(csvEscape(item.documentType)).append(';')
                    .append(csvEscape(item.status)).append(';')
                    .append(csvEscape(item.httpCode)).append(';')
                    .append(csvEscape(item.detail)).append('\n');
        }
        Files.writeString(target, content.toString(), StandardCharsets.UTF_8);
    }

    private void exportCsvWithDialog() {
        try {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
            // The suggested name uses YearMonth.toString, which gives the yyyy-MM form.
            chooser.setInitialFileName("RECUPERACION_XML_" + monthSelector.getValue() + ".csv");
            File file = chooser.showSaveDialog(stage);
            if (file != null) exportCsv(file.toPath());
        } catch (Exception e) {
            showMessage(e.getMessage(), true);
        }
    }

    /**
     * Modal and blocking, so it must run on the FX thread. Every caller, including the completion
     * runnable, is a UI callback.
     */
    private void showMessage(String message, boolean error) {
        Alert alert = new Alert(error ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION,
                message, ButtonType.OK);
        alert.initOwner(stage);
        alert.showAndWait();
    }

    /**
     * The worker's only output. Status, httpCode and detail are copied onto the item on the FX
     * thread, and httpCode is empty when no HTTP response was received.
     */
    private record AuthorizationResult(String accessKey, String status, String httpCode, String detail) {}

    /**
     * Mutable row state. Its fields are written only on the FX thread, and documentType is derived
     * once from the key. The starting status PENDIENTE is eligible for a run.
     */
    private static final class RecoveryItem {
        final String accessKey;
        final String documentType;
        boolean selected = false;
        String status = "PENDIENTE";
        String httpCode = "";
        String detail = "";

        RecoveryItem(String accessKey) {
            this.accessKey = accessKey;
            this.documentType = documentTypeOf(accessKey);
        }
    }
}
