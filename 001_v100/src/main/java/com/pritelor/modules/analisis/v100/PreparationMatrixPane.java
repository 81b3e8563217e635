/*
 * Shows an editable grid of text rows for one of three form codes, tied to a taxpayer identifier
 * and a year, and keeps those rows in a local draft file or exports them as CSV. The form code
 * fixes the column set and title at construction, and every row is a String array with exactly
 * that many cells. The button handlers, the context listeners and the dialogs share the dirty flag
 * and the snapshot key. Any step that would replace or clear the table first goes through
 * confirmDiscard, which can save, discard or abort.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Year;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

final class PreparationMatrixPane extends BorderPane {
  private final Stage stage;
  private final String formCode;
  private final String[] columns;
  private final ComboBox<String> taxpayerField = new ComboBox<>();
  /**
   * Ranges from 2020 to the year after the current one, starting at the current year; both bounds
   * are read once, when the pane is built.
   */
  private final Spinner<Integer> yearSpinner = new Spinner<>(2020, Year.now().getValue() + 1, Year.now().getValue());
  private final TableView<String[]> table = new TableView<>();
  private final Label statusLabel = new Label("Matriz de preparación · Sin cambios");
  /**
   * Set only by markDirty after new, add, edit or delete. Cleared by a successful save, by opening
   * a draft, or when a context change discards the table.
   */
  private boolean dirty = false;
  // "id|year" of the context the current table contents belong to
  private String snapshot = "";

  PreparationMatrixPane(Stage stage, String formCode) {
    this.stage = stage;
    this.formCode = formCode;
    // Any form code other than REBEFICS or ADI gets the six-column layout. The column count also
    // decides which draft lines openDraft accepts.
    this.columns = "REBEFICS".equals(formCode)
        ? new String[]{"Identificación", "Nombre / razón social", "Tipo integrante", "País", "Participación %", "Beneficiario final", "Observaciones"}
        : "ADI".equals(formCode)
        ? new String[]{"Identificación beneficiario", "Nombre / razón social", "Tipo beneficiario", "País", "Dividendo distribuido USD", "Retención USD", "Observaciones"}
        : new String[]{"Categoría patrimonial", "Descripción", "Ubicación / país", "Titular", "Valor USD", "Observaciones"};
    setPadding(new Insets(15));
    Label title = new Label("REBEFICS".equals(formCode)
        ? "REBEFICS · Composición societaria y beneficiarios finales"
        : "ADI".equals(formCode) ? "ADI · Dividendos y utilidades (preparatorio)" : "Declaración Patrimonial · DPT");
    title.getStyleClass().add("page-title");
    title.setStyle("-fx-font-size:22px;");
    Label note = new Label("Matriz editable y borrador local de trabajo. No constituye el archivo XML oficial del SRI; requiere ficha técnica y validación normativa por período.");
    note.setWrapText(true);
    note.getStyleClass().add("muted");
    taxpayerField.setEditable(true);
    taxpayerField.setPromptText("RUC / identificación del declarante");
    taxpayerField.setPrefWidth(260);
    HBox context = new HBox(8, new Label("RUC / ID"), taxpayerField, new Label("Ejercicio"), yearSpinner);
    context.setAlignment(Pos.CENTER_LEFT);
    FlowPane actions = new FlowPane(8, 8);
    Button newButton = new Button("Nuevo trabajo");
    Button addButton = new Button("Agregar registro");
    Button editButton = new Button("Editar seleccionado");
    Button deleteButton = new Button("Eliminar seleccionado");
    Button saveButton = new Button("Guardar borrador");
    Button openButton = new Button("Abrir borrador");
    Button csvButton = new Button("Exportar matriz CSV");
    addButton.getStyleClass().add("primary-button");
    saveButton.getStyleClass().add("primary-button");
    // Clearing still marks the table dirty, so an empty new job counts as unsaved and the next
    // context switch asks first. The snapshot takes the current context so the cleared table
    // belongs to it.
    newButton.setOnAction(e -> { if (confirmDiscard()) { table.getItems().clear(); snapshot = contextKey(); markDirty(); } });
    addButton.setOnAction(e -> showRowDialog(null));
    editButton.setOnAction(e -> showRowDialog(table.getSelectionModel().getSelectedItem()));
    // Does nothing when no row is selected.
    deleteButton.setOnAction(e -> { String[] selected = table.getSelectionModel().getSelectedItem(); if (selected != null) { table.getItems().remove(selected); markDirty(); } });
    saveButton.setOnAction(e -> saveDraft(contextKey()));
    openButton.setOnAction(e -> openDraft());
    csvButton.setOnAction(e -> exportCsv());
    actions.getChildren().addAll(newButton, addButton, editButton, deleteButton, saveButton, openButton, csvButton);
    setTop(new VBox(9, title, note, context, actions, statusLabel));
    for (int i = 0; i < columns.length; i++) {
      int index = i;
      TableColumn<String[], String> column = new TableColumn<>(columns[i]);
      // Each column captures its own index and reads that cell of the row array, so every row must
      // have at least columns.length cells.
      column.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue()[index]));
      column.setPrefWidth(i == 1 ? 220 : 155);
      table.getColumns().add(column);
    }
    table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    table.setOnMouseClicked(e -> { if (e.getClickCount() == 2) showRowDialog(table.getSelectionModel().getSelectedItem()); });
    setCenter(table);
    // The identifier is only checked when its editor loses focus, so typing does not prompt once
    // per keystroke.
    taxpayerField.getEditor().focusedProperty().addListener((o, old, focused) -> { if (!focused) onContextChanged(); });
    // While an arrow is held the spinner repeats its step until the release, which a prompt opened
    // inside the press would swallow, so the check waits for the release.
    yearSpinner.valueProperty().addListener((o, old, value) -> { if (!yearSpinner.isPressed()) onContextChanged(); });
    yearSpinner.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> onContextChanged());
    // With an empty identifier the first key is just "|" plus the year, for example "|2025".
    snapshot = contextKey();
  }

  /**
   * Built from the trimmed identifier and the spinner year, for example "0912345678|2024"; the '|'
   * separator is what onContextChanged and draftPath split on.
   */
  private String contextKey() { return taxpayerField.getEditor().getText().trim() + "|" + yearSpinner.getValue(); }
  // Switching taxpayer or year either discards the table or restores the previous context
  private void onContextChanged() {
    if (Objects.equals(snapshot, contextKey())) return;
    // Restores the previous identifier and year when the user cancels or a save fails. The split
    // keeps an empty identifier as its own part. Setting the spinner fires this listener again,
    // but the key then equals the snapshot, so it returns at once.
    if (!confirmDiscard()) { String[] parts = snapshot.split("\\|", -1); taxpayerField.getEditor().setText(parts[0]); if (parts.length > 1) yearSpinner.getValueFactory().setValue(Integer.parseInt(parts[1])); return; }
    // Reached after the user chose No, or chose Yes and the save succeeded.
    table.getItems().clear(); dirty = false; snapshot = contextKey(); statusLabel.setText("Nuevo contexto · Sin datos cargados");
  }
  private boolean confirmDiscard() {
    if (!dirty) return true;
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Hay cambios sin guardar. ¿Desea guardar antes de continuar?", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
    // Closing the alert without a button counts as Cancel.
    alert.initOwner(stage); ButtonType choice = alert.showAndWait().orElse(ButtonType.CANCEL);
    // Yes continues only if saveDraft succeeds. An invalid identifier or an I/O error therefore
    // stops the action that asked. The rows are saved under the context they belong to, the
    // snapshot, or under the current one when they were entered before any identifier.
    if (choice == ButtonType.CANCEL) return false; if (choice == ButtonType.YES) return saveDraft(snapshot.startsWith("|") ? contextKey() : snapshot); return true;
  }
  private void markDirty() { dirty = true; statusLabel.setText("Cambios sin guardar · " + table.getItems().size() + " registro(s)"); }
  private Path draftPath(String key) {
    // Requires 6 to 20 letters, digits or hyphens. Saving, opening and exporting all rely on this
    // check.
    String id = key.substring(0, key.lastIndexOf('|')); if (!id.matches("[0-9A-Za-z-]{6,20}")) throw new IllegalArgumentException("Ingrese un RUC/identificación válida antes de guardar.");
    // Layout is dataDir/otros-anexos/<formCode>/<id>/<year>.tsv, one draft per form, identifier
    // and year.
    return DataPaths.get().dataDir().resolve("otros-anexos").resolve(formCode).resolve(id).resolve(key.substring(key.lastIndexOf('|') + 1) + ".tsv");
  }
  // Cells are Base64-encoded and tab-separated; written to a temp file and moved into place
  private boolean saveDraft(String key) {
    // Any failure, including the identifier check, is shown as an error and returns false, which
    // also cancels a pending confirmDiscard.
    try {
      Path target = draftPath(key); Files.createDirectories(target.getParent()); StringBuilder out = new StringBuilder();
      // Base64 keeps tabs and newlines typed into a cell from breaking the tab and line structure.
      // Empty cells encode to empty text, so a blank seven-cell row is written as six tabs.
      for (String[] row : table.getItems()) { for (int i = 0; i < row.length; i++) { if (i > 0) out.append('\t'); out.append(Base64.getEncoder().encodeToString(row[i].getBytes(StandardCharsets.UTF_8))); } out.append('\n'); }
      // The temporary file is made in the target directory so the move below stays on one file
      // system.
      Path tmp = Files.createTempFile(target.getParent(), "draft-", ".tmp"); Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8);
      // Falls back to a plain replacing move where an atomic move is not supported.
      try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException ex) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
      dirty = false; statusLabel.setText("Borrador guardado · " + table.getItems().size() + " registro(s)"); return true;
    } catch (Exception ex) { showMessage(ex.getMessage(), true); return false; }
  }
  private void openDraft() {
    if (!confirmDiscard()) return;
    // When no draft exists the table is left as it was, although confirmDiscard may already have
    // saved it.
    try { Path source = draftPath(contextKey()); if (!Files.exists(source)) { showMessage("No existe un borrador para este contribuyente y ejercicio.", false); return; }
      // The split keeps trailing empty cells, so six tabs give seven cells. Lines whose cell count
      // differs from the current columns are skipped without notice, and a bad Base64 cell aborts
      // the whole load through the catch.
      List<String[]> rows = new ArrayList<>(); for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) { String[] cells = line.split("\\t", -1); if (cells.length != columns.length) continue; for (int i = 0; i < cells.length; i++) cells[i] = new String(Base64.getDecoder().decode(cells[i]), StandardCharsets.UTF_8); rows.add(cells); }
      // The loaded rows belong to the current identifier and year, so the snapshot moves to them.
      table.setItems(FXCollections.observableArrayList(rows)); dirty = false; snapshot = contextKey(); statusLabel.setText("Borrador abierto · " + rows.size() + " registro(s)");
    } catch (Exception ex) { showMessage(ex.getMessage(), true); }
  }
  private void showRowDialog(String[] source) {
    Dialog<String[]> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle((source == null ? "Agregar" : "Editar") + " · " + formCode); dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(12)); TextField[] fields = new TextField[columns.length];
    // When editing, each field is prefilled from the matching cell of the selected row.
    for (int i = 0; i < columns.length; i++) { fields[i] = new TextField(source == null ? "" : source[i]); fields[i].setPrefWidth(310); grid.addRow(i, new Label(columns[i]), fields[i]); }
    ScrollPane scroll = new ScrollPane(grid); scroll.setFitToWidth(true); scroll.setPrefViewportHeight(450); dialog.getDialogPane().setContent(scroll);
    // OK returns a new trimmed array. Any other button returns null, so ifPresent below does
    // nothing.
    dialog.setResultConverter(button -> { if (button != ButtonType.OK) return null; String[] result = new String[fields.length]; for (int i = 0; i < fields.length; i++) result[i] = fields[i].getText().trim(); return result; });
    // indexOf compares arrays by identity, so it finds the exact selected row, which is swapped
    // for the new array rather than changed in place. Calling edit with nothing selected opens an
    // empty add dialog instead.
    dialog.showAndWait().ifPresent(result -> { if (source != null) table.getItems().set(table.getItems().indexOf(source), result); else table.getItems().add(result); markDirty(); });
  }
  private void exportCsv() {
    // draftPath is called only for its identifier check; closing the chooser without a file ends
    // the export.
    try { draftPath(contextKey()); FileChooser chooser = new FileChooser(); chooser.setInitialFileName(formCode + "_TRABAJO_" + taxpayerField.getEditor().getText().trim() + "_" + yearSpinner.getValue() + ".csv"); chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv")); File target = chooser.showSaveDialog(stage); if (target == null) return;
      // Every cell, the last one included, is followed by ';', and the header row comes from the
      // column titles.
      StringBuilder csv = new StringBuilder(); for (String header : columns) csv.append(csvQuote(header)).append(';'); csv.append('\n'); for (String[] row : table.getItems()) { for (String value : row) csv.append(csvQuote(value)).append(';'); csv.append('\n'); }
      Files.writeString(target.toPath(), csv.toString(), StandardCharsets.UTF_8); showMessage("CSV de trabajo generado. No es el anexo XML oficial.", false);
    } catch (Exception ex) { showMessage(ex.getMessage(), true); }
  }
  // Quotes a CSV cell; values that start like a formula get a leading apostrophe
  private String csvQuote(String value) { return "\"" + (value.matches("^[=+@-].*") ? "'" : "") + value.replace("\"", "\"\"") + "\""; }
  /**
   * Modal and owned by the stage; blocks until the user presses OK.
   */
  private void showMessage(String message, boolean error) { Alert alert = new Alert(error ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION, message, ButtonType.OK); alert.initOwner(stage); alert.showAndWait(); }
}
