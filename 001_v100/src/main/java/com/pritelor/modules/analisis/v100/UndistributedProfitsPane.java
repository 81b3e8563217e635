/*
 * A screen for one calculation: seven text fields for boxes 400–406 are parsed and passed to
 * UndistributedProfitMath.calculate. The result is shown and kept for CSV export. Any edit to a
 * box clears the stored result, so an export always matches the boxes as they were calculated.
 */
package com.pritelor.modules.analisis.v100;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Calculadora individual de utilidades no distribuidas 2026.
 * Herramienta de revisión basada en la matriz compartida; no genera declaraciones.
 */
public final class UndistributedProfitsPane extends BorderPane {

    /**
     * The order of the entries sets the index passed to the math, so the labels must stay in box
     * order 400–406.
     */
    private static final String[] ITEM_LABELS = {
        "400 · Utilidad o pérdida del ejercicio anterior",
        "401 · Utilidades o pérdidas acumuladas",
        "402 · Ajuste método de participación",
        "403 · Dividendos distribuidos 01-ene a 31-jul",
        "404 · Capitalización o reinversión de utilidades",
        "405 · Reserva legal obligatoria",
        "406 · Utilidades impedidas de distribuir por entidad de control"
    };

    private final TextField[] inputFields = new TextField[7];
    private final Label resultLabel = new Label("Ingrese valores y pulse Calcular.");
    private final Label statusLabel = new Label("Referencia 2026 · tarifas tomadas de la hoja suministrada. Validación oficial pendiente.");
    private final Stage ownerStage;
    /**
     * This is null until a calculation succeeds, and again after any box edit, a failure or a
     * reset; exportCsv refuses to run while it is null.
     */
    private UndistributedProfitMath.Result result;
    /**
     * The reference field does not clear the result when edited, so the exported name can differ
     * from the one present at calculation time.
     */
    private final TextField referenceField = new TextField();

    public UndistributedProfitsPane(Stage ownerStage) {
        this.ownerStage = ownerStage;
        VBox root = new VBox(14);
        root.setPadding(new Insets(20));

        Label title = new Label("Calculadora · utilidades no distribuidas 2026");
        title.getStyleClass().add("page-title");
        Label subtitle = new Label("Herramienta de revisión individual basada en la matriz de cálculo 2026. No es una declaración ni una validación oficial del SRI.");
        subtitle.setWrapText(true);

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(10);
        grid.setPadding(new Insets(16));
        grid.getStyleClass().add("info-panel");
        grid.add(new Label("Referencia / contribuyente (opcional)"), 0, 0);
        referenceField.setPrefWidth(280);
        grid.add(referenceField, 1, 0);

        for (int i = 0; i < ITEM_LABELS.length; i++) {
            grid.add(new Label(ITEM_LABELS[i]), 0, i + 1);
            inputFields[i] = new TextField("0.00");
            inputFields[i].setPrefWidth(190);
            // This listener clears the result so a stale calculation cannot be exported after a
            // change.
            inputFields[i].textProperty().addListener((obs, oldValue, newValue) -> {
                result = null;
                statusLabel.setText("Cambios pendientes de recalcular.");
            });
            grid.add(inputFields[i], 1, i + 1);
        }

        Button calculate = new Button("Calcular");
        calculate.getStyleClass().add("primary-button");
        calculate.setOnAction(event -> calculate());
        Button export = new Button("Exportar CSV");
        export.setOnAction(event -> exportCsv());
        Button clear = new Button("Nuevo cálculo");
        // Setting each box to "0.00" fires the listeners, which clear the result and mark the
        // status as pending whenever the text really changes.
        clear.setOnAction(event -> {
            for (TextField input : inputFields) {
                input.setText("0.00");
            }
            referenceField.clear();
            result = null;
            resultLabel.setText("Ingrese valores y pulse Calcular.");
        });
        HBox actions = new HBox(10, calculate, export, clear);
        actions.setAlignment(Pos.CENTER_LEFT);

        resultLabel.getStyleClass().add("section-title");
        resultLabel.setWrapText(true);
        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("muted");

        Label note = new Label("Base = MAX(0, 400 + 401 + 402 − 403 − 404 − 405 − 406). La tarifa del tramo se aplica a la base completa. Las tres cuotas suman el valor exacto, ajustando el redondeo en la tercera.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");

        root.getChildren().addAll(title, subtitle, grid, actions, resultLabel, statusLabel, note);
        ScrollPane scrollPane = new ScrollPane(root);
        scrollPane.setFitToWidth(true);
        setCenter(scrollPane);
    }

    private BigDecimal parseAmount(TextField field) {
        // Only ASCII spaces are removed, so "1 500" becomes 1500.
        String raw = field.getText().trim().replace(" ", "");
        // A comma and a period together are rejected, so "1.500,25" fails instead of being read in
        // a guessed way.
        if (raw.contains(",") && raw.contains(".")) {
            throw new IllegalArgumentException("Utilice solo un separador decimal.");
        }
        // A lone comma is taken as the decimal point, so "12,5" becomes 12.5 and "1,000" becomes
        // 1.000.
        if (raw.contains(",")) {
            raw = raw.replace(',', '.');
        }
        if (raw.isEmpty()) {
            throw new IllegalArgumentException("Complete todos los casilleros, incluso con cero.");
        }
        // Text that is not a number throws a NumberFormatException here; calculate catches it and
        // shows it.
        return new BigDecimal(raw);
    }

    private void calculate() {
        // The catch covers parsing and math errors alike, so one bad box aborts the whole
        // calculation and clears the result.
        try {
            BigDecimal[] values = new BigDecimal[7];
            for (int index = 0; index < values.length; index++) {
                values[index] = parseAmount(inputFields[index]);
            }
            result = UndistributedProfitMath.calculate(values);
            // Rate 0.0075 multiplied by 100 gives 0.7500, which strips to "0.75 %"; a zero rate
            // prints as "0 %".
            resultLabel.setText("Base: $" + result.base()
                + "     Tarifa: " + result.rate().multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString() + " %"
                + "\nPago a cuenta: $" + result.advance() + "    Declaración referencial: " + (result.filingReference() ? "SÍ" : "NO")
                + "\nCuotas: agosto $" + result.quotaOne() + " · septiembre $" + result.quotaTwo() + " · octubre $" + result.quotaThree());
            statusLabel.setText("Cálculo realizado. Revise condiciones de aplicación, tarifa y calendario oficial vigente.");
        } catch (Exception ex) {
            result = null;
            new Alert(Alert.AlertType.WARNING, "Revise los importes: " + ex.getMessage(), ButtonType.OK).showAndWait();
        }
    }

    private void exportCsv() {
        if (result == null) {
            new Alert(Alert.AlertType.INFORMATION, "Calcule los valores antes de exportar.", ButtonType.OK).showAndWait();
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar cálculo de utilidades 2026");
        chooser.setInitialFileName("utilidades_no_distribuidas_2026.csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File file = chooser.showSaveDialog(ownerStage);
        if (file == null) {
            return;
        }
        // Semicolons separate the columns, and every value passes through escapeCsv.
        StringBuilder csv = new StringBuilder("Campo;Valor\n");
        appendCsvRow(csv, "Contribuyente", referenceField.getText());
        for (int index = 0; index < inputFields.length; index++) {
            // The exported box values are the raw field text, not the parsed numbers; the listener
            // keeps them equal to what was calculated.
            appendCsvRow(csv, ITEM_LABELS[index], inputFields[index].getText());
        }
        appendCsvRow(csv, "Base", result.base().toPlainString());
        // The rate is exported as a fraction, such as 0.0075, not as a percentage.
        appendCsvRow(csv, "Tarifa", result.rate().toPlainString());
        appendCsvRow(csv, "Pago a cuenta", result.advance().toPlainString());
        appendCsvRow(csv, "Cuota agosto", result.quotaOne().toPlainString());
        appendCsvRow(csv, "Cuota septiembre", result.quotaTwo().toPlainString());
        appendCsvRow(csv, "Cuota octubre", result.quotaThree().toPlainString());
        appendCsvRow(csv, "Nota", "Cálculo referencial no sustituye validación ni presentación oficial SRI");
        try {
            // The leading byte-order mark lets spreadsheet programs detect UTF-8, so accented
            // labels display correctly.
            Files.writeString(file.toPath(), "\uFEFF" + csv, StandardCharsets.UTF_8);
            statusLabel.setText("CSV exportado: " + file.getAbsolutePath());
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "No fue posible exportar: " + ex.getMessage(), ButtonType.OK).showAndWait();
        }
    }

    private static void appendCsvRow(StringBuilder csv, String field, String value) {
        csv.append(escapeCsv(field)).append(';').append(escapeCsv(value)).append('\n');
    }

    private static String escapeCsv(String value) {
        // Line breaks become spaces, so each record stays on one line.
        String safe = value == null ? "" : value.replace("\n", " ").replace("\r", " ");
        // A leading =, +, @ or - gets an apostrophe so a spreadsheet shows the cell as text
        // instead of a formula; a box entered as "-5.00" is exported as "'-5.00".
        if (safe.matches("^[=+@-].*"))
            safe = "'" + safe;
        // Every field is quoted and inner quotes are doubled, so semicolons and quotes inside
        // labels do not split columns.
        return '"' + safe.replace("\"", "\"\"") + '"';
    }
}
