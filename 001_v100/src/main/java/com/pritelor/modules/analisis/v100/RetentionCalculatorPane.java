/*
 * Builds a JavaFX calculator for withholdings on a supplier invoice, with a guide tab and a
 * read-only catalog tab fed by RetentionGuideCatalog. The calculator tab reads the buyer and
 * supplier types and up to two ConceptSection entries, fills their withholding rates from the
 * catalog, and recomputes on every edit through clearResult and calculate. Each ConceptSection
 * derives its own VAT from base and percent unless automatic VAT is unchecked. calculate stores
 * the results in fields that exportCsv later reads, and the calculated flag records whether those
 * fields belong to the current inputs.
 */
package com.pritelor.modules.analisis.v100;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/** Calculadora de retenciones basada en el workbook “Calculadora_Guia_Retenciones_2026”. */
public final class RetentionCalculatorPane extends BorderPane {

    /**
     * Owner window for the save dialog opened by exportCsv.
     */
    private final Stage stage;

    private final TextField companyField = new TextField();
    private final TextField supplierField = new TextField();
    private final TextField invoiceNumberField = new TextField();
    private final TextField otherChargesField = new TextField("0.00");
    private final DatePicker invoiceDatePicker = new DatePicker(LocalDate.now());

    /**
     * Both selections feed the catalog rate lookups and must be set before calculate accepts the
     * inputs.
     */
    private final ComboBox<String> buyerTypeBox = new ComboBox<>();
    private final ComboBox<String> supplierTypeBox = new ComboBox<>();

    /**
     * Concept 1 is mandatory in calculate; concept 2 may stay empty and then adds zero to every
     * total.
     */
    private final ConceptSection firstConcept = new ConceptSection(1);
    private final ConceptSection secondConcept = new ConceptSection(2);

    /**
     * Display labels only; the figures behind them are kept in the BigDecimal fields below so the
     * CSV export can use them unformatted.
     */
    private final Label invoiceTotalLabel = new Label("$ 0.00");
    private final Label totalWithheldLabel = new Label("$ 0.00");
    private final Label netPayableLabel = new Label("$ 0.00");
    private final Label statusLabel = new Label("Complete la calidad tributaria y el concepto 1.");
    private final Label irRetentionLabel = new Label("$ 0.00");
    private final Label vatRetentionLabel = new Label("$ 0.00");
    private final Label irRetention2Label = new Label("$ 0.00");
    private final Label vatRetention2Label = new Label("$ 0.00");

    /**
     * Results of the last successful calculate, shared with exportCsv; they keep old values after
     * a failed calculation, so only the calculated flag says whether they are current.
     */
    private BigDecimal invoiceTotal = BigDecimal.ZERO;
    private BigDecimal totalWithheld = BigDecimal.ZERO;
    private BigDecimal netPayable = BigDecimal.ZERO;
    private BigDecimal irRetention1 = BigDecimal.ZERO;
    private BigDecimal irRetention2 = BigDecimal.ZERO;
    private BigDecimal vatRetention1 = BigDecimal.ZERO;
    private BigDecimal vatRetention2 = BigDecimal.ZERO;
    /**
     * True only after calculate finished without an exception; any edit resets it through
     * clearResult, and exportCsv refuses to run while it is false.
     */
    private boolean calculated;

    /**
     * All three tabs are built here, and buildCalculatorTab also attaches the listeners that drive
     * live recalculation.
     */
    public RetentionCalculatorPane(Stage stage) {
        this.stage = stage;

        VBox root = new VBox(12);
        root.setPadding(new Insets(18));

        Label title = new Label("Calculadora de retenciones · guía 2026");
        title.getStyleClass().add("page-title");
        Label subtitle = new Label("Basada en las tres hojas del Excel: CALCULADORA, GUÍA y PARÁMETROS. " +
                "Seleccione comprador, proveedor y hasta dos conceptos. Las tarifas proceden del archivo de referencia y deben confirmarse según fecha y normativa aplicable.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        Tab calculatorTab = new Tab("Calculadora", buildCalculatorTab());
        Tab guideTab = new Tab("Guía de uso", buildGuideTab());
        Tab catalogTab = new Tab("Catálogo y tarifas", buildCatalogTab());
        tabs.getTabs().addAll(calculatorTab, guideTab, catalogTab);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        root.getChildren().addAll(title, subtitle, tabs);
        // The scroll pane fits the content to its width, so only vertical scrolling appears on
        // small windows.
        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        setCenter(scroll);
    }

    /**
     * Lays out the header, both concept sections, the summary and the buttons, then wires every
     * input so that each change recalculates.
     */
    private Node buildCalculatorTab() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(8, 0, 12, 0));

        GridPane header = formGrid();
        companyField.setPromptText("Empresa / cliente");
        supplierField.setPromptText("Nombre del proveedor");
        invoiceNumberField.setPromptText("Número de factura");
        header.add(new Label("Empresa / cliente"), 0, 0);
        header.add(companyField, 1, 0);
        header.add(new Label("Fecha de factura"), 2, 0);
        header.add(invoiceDatePicker, 3, 0);
        header.add(new Label("Proveedor"), 0, 1);
        header.add(supplierField, 1, 1);
        header.add(new Label("No. factura"), 2, 1);
        header.add(invoiceNumberField, 3, 1);
        header.add(new Label("Tu empresa es"), 0, 2);
        header.add(buyerTypeBox, 1, 2);
        header.add(new Label("El proveedor es"), 2, 2);
        header.add(supplierTypeBox, 3, 2);
        // The combo items come straight from the catalog lists; calculate compares the selected
        // strings against these values.
        buyerTypeBox.getItems().setAll(RetentionGuideCatalog.BUYERS);
        supplierTypeBox.getItems().setAll(RetentionGuideCatalog.SUPPLIERS);
        buyerTypeBox.setPromptText("Seleccione tipo comprador");
        supplierTypeBox.setPromptText("Seleccione tipo proveedor");
        buyerTypeBox.setMaxWidth(Double.MAX_VALUE);
        supplierTypeBox.setMaxWidth(Double.MAX_VALUE);
        // Same four-column constraints as each ConceptSection grid, so the header and concept
        // fields line up.
        ColumnConstraints hc0 = new ColumnConstraints(); hc0.setMinWidth(135);
        ColumnConstraints hc1 = new ColumnConstraints(); hc1.setHgrow(Priority.ALWAYS); hc1.setMinWidth(235);
        ColumnConstraints hc2 = new ColumnConstraints(); hc2.setMinWidth(130);
        ColumnConstraints hc3 = new ColumnConstraints(); hc3.setHgrow(Priority.ALWAYS); hc3.setMinWidth(215);
        header.getColumnConstraints().addAll(hc0, hc1, hc2, hc3);

        GridPane totals = formGrid();
        totals.add(new Label("Otros cargos / impuestos"), 0, 0);
        totals.add(otherChargesField, 1, 0);
        totals.add(new Label("Total factura"), 2, 0);
        totals.add(invoiceTotalLabel, 3, 0);
        totals.add(new Label("Retención IR 1"), 0, 1);
        totals.add(irRetentionLabel, 1, 1);
        totals.add(new Label("Retención IVA 1"), 2, 1);
        totals.add(vatRetentionLabel, 3, 1);
        totals.add(new Label("Retención IR 2"), 0, 2);
        totals.add(irRetention2Label, 1, 2);
        totals.add(new Label("Retención IVA 2"), 2, 2);
        totals.add(vatRetention2Label, 3, 2);
        totals.add(new Label("TOTAL A RETENER"), 0, 3);
        totals.add(totalWithheldLabel, 1, 3);
        Label netLabel = new Label("NETO A PAGAR");
        netLabel.setStyle("-fx-font-weight:bold;");
        netPayableLabel.setStyle("-fx-font-size:19px;-fx-font-weight:bold;");
        totals.add(netLabel, 2, 3);
        totals.add(netPayableLabel, 3, 3);

        Button calculate = new Button("Calcular retenciones");
        calculate.getStyleClass().add("primary-button");
        // Passing true shows an alert on invalid input; the live recalculation path passes false
        // and only updates the status text.
        calculate.setOnAction(event -> calculate(true));
        Button exportButton = new Button("Exportar CSV");
        exportButton.getStyleClass().add("secondary-button");
        exportButton.setOnAction(event -> exportCsv());
        Button clear = new Button("Nuevo cálculo");
        clear.getStyleClass().add("secondary-button");
        clear.setOnAction(event -> clearForm());
        HBox buttons = new HBox(10, calculate, exportButton, clear);
        buttons.setAlignment(Pos.CENTER_LEFT);

        Label disclaimer = new Label("Referencia: Excel 'Calculadora_Guia_Retenciones_2026.xlsx'. Las tasas automáticas se toman de su hoja PARÁMETROS, sin verificación automática de vigencia del SRI. Operaciones especiales y no residentes requieren revisión.");
        disclaimer.setWrapText(true);
        disclaimer.getStyleClass().add("muted");
        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("muted");

        // The concept containers are placed between the header and the summary in the order
        // concept 1, then concept 2.
        content.getChildren().addAll(sectionTitle("Datos de la factura y calidad tributaria"), header, firstConcept.container,
                secondConcept.container, sectionTitle("Resumen"), totals, buttons, statusLabel, disclaimer);

        // Changing buyer, supplier or either concept refills both sections' rate fields,
        // overwriting any rates typed in by hand.
        buyerTypeBox.valueProperty().addListener((obs, oldV, newV) -> refreshConcepts());
        supplierTypeBox.valueProperty().addListener((obs, oldV, newV) -> refreshConcepts());
        firstConcept.conceptBox.valueProperty().addListener((obs, oldV, newV) -> refreshConcepts());
        secondConcept.conceptBox.valueProperty().addListener((obs, oldV, newV) -> refreshConcepts());
        // Every text input, including rates and the VAT percent, triggers a silent recalculation,
        // so the summary tracks the form as the user types.
        for (TextField field : new TextField[]{companyField, supplierField, invoiceNumberField, otherChargesField,
                firstConcept.baseField, firstConcept.vatField, firstConcept.irRateField, firstConcept.vatRateField, firstConcept.vatPercentField,
                secondConcept.baseField, secondConcept.vatField, secondConcept.irRateField, secondConcept.vatRateField, secondConcept.vatPercentField}) {
            field.textProperty().addListener((obs, oldV, newV) -> clearResult());
        }
        invoiceDatePicker.valueProperty().addListener((obs, oldV, newV) -> clearResult());
        return content;
    }

    /**
     * Drops the current result and immediately tries a silent recalculation; with valid inputs the
     * flag becomes true again within the same call.
     */
    private void clearResult() {
        calculated = false;
        calculate(false);
    }

    /**
     * Both sections are refilled because the buyer and supplier choices affect the rates of each
     * concept.
     */
    private void refreshConcepts() {
        fillConceptRates(firstConcept);
        fillConceptRates(secondConcept);
        clearResult();
    }

    /**
     * Looks up the income rate by buyer and concept and the VAT rate by buyer, supplier and
     * concept; a null rate leaves the field empty, which later makes parsePercent reject the
     * concept until a rate is typed.
     */
    private void fillConceptRates(ConceptSection section) {
        RetentionGuideCatalog.Concept concept = section.conceptBox.getValue();
        BigDecimal ir = RetentionGuideCatalog.incomeRate(buyerTypeBox.getValue(), concept);
        BigDecimal vat = RetentionGuideCatalog.vatRate(buyerTypeBox.getValue(), supplierTypeBox.getValue(), concept);
        // stripTrailingZeros followed by toPlainString shows 10.00 as "10" rather than "1E+1", and
        // 1.750 as "1.75".
        section.irRateField.setText(ir == null ? "" : ir.stripTrailingZeros().toPlainString());
        section.vatRateField.setText(vat == null ? "" : vat.stripTrailingZeros().toPlainString());
        // The help text also shows the concept's VAT class, the same value used by the VAT matrix
        // in the catalog tab.
        section.helpLabel.setText(concept == null ? "Seleccione concepto de compra / pago." :
                concept.help() + "   Clase IVA: " + concept.vatClass());
    }

    /**
     * Shared grid styling used by the header, the summary and each concept section.
     */
    private static GridPane formGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(14));
        grid.getStyleClass().add("info-panel");
        return grid;
    }

    private static Label sectionTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("section-title");
        return label;
    }

    /**
     * Accepts either a comma or a point as the decimal separator and rejects negatives; with
     * allowZero a blank input means zero, otherwise it is an error naming the field.
     */
    private static BigDecimal parseAmount(String raw, String label, boolean allowZero) {
        // Spaces are removed everywhere, not only at the ends, so " 1 000,5 " becomes "1000,5".
        String text = raw == null ? "" : raw.trim().replace(" ", "");
        if (text.isBlank()) {
            if (allowZero) return BigDecimal.ZERO;
            throw new IllegalArgumentException("Complete " + label + ".");
        }
        // Thousands separators are not supported: "1.234,56" fails here instead of being misread.
        if (text.contains(",") && text.contains(".")) {
            throw new IllegalArgumentException("Utilice un solo separador decimal en " + label + ".");
        }
        // "12,5" becomes "12.5" so BigDecimal can parse it.
        if (text.contains(",")) text = text.replace(',', '.');
        BigDecimal value;
        try { value = new BigDecimal(text); } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Importe no válido: " + label + ".");
        }
        // Zero passes this check, so a rate or base of 0 is accepted.
        if (value.signum() < 0) throw new IllegalArgumentException("No se permiten negativos: " + label + ".");
        return value;
    }

    /**
     * A blank percent is an error and values above 100 are rejected; exactly 100 is accepted.
     */
    private static BigDecimal parsePercent(TextField field, String label) {
        BigDecimal value = parseAmount(field.getText(), label, false);
        if (value.compareTo(new BigDecimal("100")) > 0) {
            throw new IllegalArgumentException("Porcentaje superior a 100: " + label);
        }
        return value;
    }

    /**
     * Returns base plus VAT as the concept total together with its two withholdings; an optional
     * concept with no type selected and no amounts contributes zeros.
     */
    private ConceptAmounts readConcept(ConceptSection section, boolean mandatory) {
        if (section.conceptBox.getValue() == null) {
            if (mandatory) throw new IllegalArgumentException("Seleccione el concepto 1.");
            // The automatic VAT updater may fill vatField even when the base is blank, so a VAT
            // text that parses to zero still counts as empty here.
            if (section.baseField.getText().isBlank() && (section.vatField.getText().isBlank() || parseAmount(section.vatField.getText(), "IVA", true).signum() == 0)) {
                return new ConceptAmounts(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
            }
            throw new IllegalArgumentException("Seleccione el tipo de compra del concepto 2 o limpie sus valores.");
        }
        // A selected concept needs a base; its VAT may be blank and then counts as zero.
        BigDecimal baseImponible = parseAmount(section.baseField.getText(), "base del concepto", false);
        BigDecimal iva = parseAmount(section.vatField.getText(), "IVA del concepto", true);
        // Income withholding applies to the base only, while the VAT withholding below applies to
        // the concept's VAT amount.
        BigDecimal retIr = RetentionMath.amount(baseImponible, parsePercent(section.irRateField, "retención IR"));
        BigDecimal retIva = RetentionMath.amount(iva, parsePercent(section.vatRateField, "retención IVA"));
        // The total excludes withholdings; for base 100 and VAT 15 it is 115.
        return new ConceptAmounts(baseImponible.add(iva), retIr, retIva);
    }

    /**
     * Validates the whole form, computes every result and updates labels and status; any exception
     * in the chain becomes a status message, plus an alert when showErrors is true.
     */
    private void calculate(boolean showErrors) {
        try {
            if (buyerTypeBox.getValue() == null || supplierTypeBox.getValue() == null) {
                throw new IllegalArgumentException("Seleccione calidad del comprador y proveedor.");
            }
            // Choosing "No sé / revisar" for either party blocks the calculation until a concrete
            // type is selected.
            if (buyerTypeBox.getValue().equals("No sé / revisar") || supplierTypeBox.getValue().equals("No sé / revisar")) {
                throw new IllegalArgumentException("Revise en el RUC la calidad tributaria del comprador o proveedor.");
            }
            ConceptAmounts first = readConcept(firstConcept, true);
            ConceptAmounts second = readConcept(secondConcept, false);
            BigDecimal otherCharges = parseAmount(otherChargesField.getText(), "otros cargos", true);
            // Invoice total adds both concept totals and the other charges, each concept total
            // already including its VAT.
            invoiceTotal = RetentionMath.money(first.total().add(second.total()).add(otherCharges));
            irRetention1 = first.incomeWithholding();
            irRetention2 = second.incomeWithholding();
            vatRetention1 = first.vatWithholding();
            vatRetention2 = second.vatWithholding();
            // The four withholdings are summed before the net is taken, so the net follows from
            // the invoice total: 115.00 with withholdings 1.00 and 4.50 gives 5.50 withheld and
            // 109.50 to pay.
            totalWithheld = RetentionMath.money(irRetention1.add(irRetention2).add(vatRetention1).add(vatRetention2));
            netPayable = RetentionMath.money(invoiceTotal.subtract(totalWithheld));
            invoiceTotalLabel.setText(formatMoney(invoiceTotal));
            irRetentionLabel.setText(formatMoney(irRetention1));
            irRetention2Label.setText(formatMoney(irRetention2));
            vatRetentionLabel.setText(formatMoney(vatRetention1));
            vatRetention2Label.setText(formatMoney(vatRetention2));
            totalWithheldLabel.setText(formatMoney(totalWithheld));
            netPayableLabel.setText(formatMoney(netPayable));
            calculated = true;
            statusLabel.setText("Resultado: retener " + formatMoney(totalWithheld) +
                    " y pagar al proveedor " + formatMoney(netPayable) + ". Verifique códigos y vigencia de las tarifas antes de emitir.");
        } catch (Exception ex) {
            calculated = false;
            statusLabel.setText("Para calcular: " + ex.getMessage());
            if (showErrors) {
                new Alert(Alert.AlertType.WARNING, "No se puede calcular: " + ex.getMessage(), ButtonType.OK).showAndWait();
            }
        }
    }

    /**
     * Formats through RetentionMath.money so labels show the same scale as the stored totals.
     */
    private static String formatMoney(BigDecimal amount) {
        return "$ " + RetentionMath.money(amount).toPlainString();
    }

    /**
     * Resets the form to its starting values; the listeners fire during the resets and run silent
     * recalculations that write to the status label.
     */
    private void clearForm() {
        companyField.clear();
        supplierField.clear();
        invoiceNumberField.clear();
        invoiceDatePicker.setValue(LocalDate.now());
        // Clearing the combos fires refreshConcepts, which empties the rate fields before the loop
        // below clears them again.
        buyerTypeBox.setValue(null);
        supplierTypeBox.setValue(null);
        for (ConceptSection section : new ConceptSection[]{firstConcept, secondConcept}) {
            section.conceptBox.setValue(null);
            section.baseField.clear();
            section.vatField.clear();
            section.irRateField.clear();
            section.vatRateField.clear();
            section.vatPercentField.setText("15");
            section.autoVatCheckBox.setSelected(true);
        }
        otherChargesField.setText("0.00");
        invoiceTotalLabel.setText("$ 0.00");
        irRetentionLabel.setText("$ 0.00");
        irRetention2Label.setText("$ 0.00");
        vatRetentionLabel.setText("$ 0.00");
        vatRetention2Label.setText("$ 0.00");
        totalWithheldLabel.setText("$ 0.00");
        netPayableLabel.setText("$ 0.00");
        // Set last because the listeners above may have recalculated and changed both the flag and
        // the status text while fields were being reset.
        calculated = false;
        statusLabel.setText("Nuevo cálculo.");
    }

    /**
     * Wraps a value in double quotes, doubles embedded quotes and turns line breaks into spaces so
     * each record stays on one line; null becomes an empty quoted field.
     */
    private static String csvQuote(String value) {
        return "\"" + (value == null ? "" : value.replace("\"", "\"\"").replace("\r", " ").replace("\n", " ")) + "\"";
    }

    /**
     * Writes one "Campo;Valor" row per input and result using the values stored by the last
     * successful calculate.
     */
    private void exportCsv() {
        // The flag guarantees that concept 1 has a selected value, which the rows below read
        // without a null check.
        if (!calculated) {
            new Alert(Alert.AlertType.INFORMATION, "Calcule los importes antes de exportar.", ButtonType.OK).showAndWait();
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar calculadora de retenciones");
        chooser.setInitialFileName("retenciones_factura.csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File file = chooser.showSaveDialog(stage);
        // A cancelled dialog returns null and nothing is written.
        if (file == null) return;
        StringBuilder csv = new StringBuilder("Campo;Valor\n");
        // Inputs are exported as typed, while results use toPlainString on the stored values so
        // the numbers never use exponent notation.
        String[][] rows = {
                {"Empresa", companyField.getText()}, {"Fecha", String.valueOf(invoiceDatePicker.getValue())},
                {"Proveedor", supplierField.getText()}, {"Factura", invoiceNumberField.getText()},
                {"Comprador", buyerTypeBox.getValue()}, {"Proveedor categoría", supplierTypeBox.getValue()},
                {"Concepto 1", firstConcept.conceptBox.getValue().label()}, {"Base concepto 1", firstConcept.baseField.getText()}, {"IVA concepto 1", firstConcept.vatField.getText()}, {"Tarifa IVA factura 1 %", firstConcept.vatPercentField.getText()},
                {"Ret. IR 1 %", firstConcept.irRateField.getText()}, {"Ret. IVA 1 %", firstConcept.vatRateField.getText()},
                {"Concepto 2", secondConcept.conceptBox.getValue() == null ? "" : secondConcept.conceptBox.getValue().label()}, {"Base concepto 2", secondConcept.baseField.getText()}, {"IVA concepto 2", secondConcept.vatField.getText()},
                {"Tarifa IVA factura 2 %", secondConcept.vatPercentField.getText()},
                {"Ret. IR 2 %", secondConcept.irRateField.getText()}, {"Ret. IVA 2 %", secondConcept.vatRateField.getText()},
                {"Otros cargos", otherChargesField.getText()}, {"Total factura", invoiceTotal.toPlainString()},
                {"Ret IR 1", irRetention1.toPlainString()}, {"Ret IVA 1", vatRetention1.toPlainString()}, {"Ret IR 2", irRetention2.toPlainString()}, {"Ret IVA 2", vatRetention2.toPlainString()},
                {"Total a retener", totalWithheld.toPlainString()}, {"Neto a pagar", netPayable.toPlainString()},
                {"Aviso", "Tarifas orientativas de Calculadora_Guia_Retenciones_2026.xlsx; confirmar SRI y vigencia"}
        };
        // The semicolon separator matches the header row.
        for (String[] row : rows) csv.append(csvQuote(row[0])).append(';').append(csvQuote(row[1])).append('\n');
        try {
            // The leading byte-order mark lets spreadsheet programs detect UTF-8 so accented
            // labels display correctly; write errors are reported in an alert and leave the status
            // unchanged.
            Files.writeString(file.toPath(), "\uFEFF" + csv, StandardCharsets.UTF_8);
            statusLabel.setText("CSV exportado: " + file.getAbsolutePath());
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Error exportando CSV: " + ex.getMessage(), ButtonType.OK).showAndWait();
        }
    }

    /**
     * Static text only: numbered steps, cases that need manual review and a source note; nothing
     * here reads or changes form state.
     */
    private Node buildGuideTab() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(14));
        String[] steps = {
                "1. Revise el RUC y seleccione la categoría de su empresa.",
                "2. Revise la categoría del proveedor (incluye excepciones de IVA).",
                "3. En Concepto 1, seleccione la compra e indique la base. El IVA se calcula automáticamente (15 % editable) o desactive automático para introducir el IVA exacto de la factura.",
                "4. Use Concepto 2 solo si la factura contiene otra partida con tratamiento distinto.",
                "5. Revise las tarifas automáticas; si la normativa de la operación difiere, puede corregirlas manualmente.",
                "6. Incluya otros cargos: los resultados se actualizan al modificar importes o tarifas; también puede pulsar Calcular para validar.",
                "7. Exporte a CSV si necesita dejar un soporte del cálculo."
        };
        content.getChildren().add(sectionTitle("Guía rápida del archivo Excel"));
        for (String step : steps) {
            Label label = new Label(step);
            label.setWrapText(true);
            content.getChildren().add(label);
        }
        content.getChildren().add(sectionTitle("Casos que requieren revisión tributaria"));
        for (String text : new String[]{"Pagos al exterior, dividendos y no residentes.",
                "Combustibles, tarjetas y agregadores de pago.", "Sector público, regímenes especiales y excepciones.",
                "Facturas con partidas que no permiten separar bases.", "Calidad del comprador o proveedor desconocida."}) {
            Label label = new Label("• " + text);
            label.setWrapText(true);
            content.getChildren().add(label);
        }
        Label source = new Label("Fuentes citadas por el Excel: resolución NAC-DGERCGC26-00000009; normativa SRI para agentes de retención y tabla de porcentajes IR. Referencia de revisión en hoja GUIA: 13/08/2026. Compruebe reformas y excepciones antes de aplicar.");
        source.setWrapText(true);
        source.getStyleClass().add("muted");
        content.getChildren().add(source);
        return content;
    }

    /**
     * Shows the catalog data read-only: one table with the concepts and their income rates, and
     * one with the VAT withholding matrix.
     */
    private Node buildCatalogTab() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(14));
        Label note = new Label("Catálogos importados de la hoja PARÁMETROS del Excel 2026; no equivalen a una tabla SRI validada automáticamente. Los importes del cálculo permiten modificar manualmente los porcentajes.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");

        TableView<RetentionGuideCatalog.Concept> table = new TableView<>();
        TableColumn<RetentionGuideCatalog.Concept, String> labelCol = new TableColumn<>("Tipo compra / pago");
        labelCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().label()));
        labelCol.setPrefWidth(330);
        TableColumn<RetentionGuideCatalog.Concept, String> irCol = new TableColumn<>("IR % (hoja)");
        irCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().incomeRate().toPlainString()));
        irCol.setPrefWidth(95);
        TableColumn<RetentionGuideCatalog.Concept, String> vatClassCol = new TableColumn<>("Clase IVA");
        vatClassCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().vatClass()));
        vatClassCol.setPrefWidth(155);
        TableColumn<RetentionGuideCatalog.Concept, String> helpCol = new TableColumn<>("Explicación");
        helpCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().help()));
        helpCol.setPrefWidth(420);
        table.getColumns().addAll(labelCol, irCol, vatClassCol, helpCol);
        table.getItems().addAll(RetentionGuideCatalog.CONCEPTS);
        table.setPrefHeight(365);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Each row is a map entry whose key combines buyer, supplier and VAT class, as the column
        // header describes, and whose value is the withholding percent.
        TableView<Map.Entry<String, BigDecimal>> vatTable = new TableView<>();
        TableColumn<Map.Entry<String, BigDecimal>, String> vatKeyCol = new TableColumn<>("Comprador | Proveedor | Clase IVA");
        vatKeyCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getKey()));
        vatKeyCol.setPrefWidth(640);
        TableColumn<Map.Entry<String, BigDecimal>, String> vatValueCol = new TableColumn<>("Retención IVA %");
        vatValueCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().toPlainString()));
        vatValueCol.setPrefWidth(140);
        vatTable.getColumns().addAll(vatKeyCol, vatValueCol);
        // Rows appear in the iteration order of the map returned by vatRates.
        vatTable.getItems().addAll(RetentionGuideCatalog.vatRates().entrySet());
        vatTable.setPrefHeight(300);
        vatTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        content.getChildren().addAll(note, sectionTitle("21 conceptos de renta"), table,
                sectionTitle("Matriz de comprador / proveedor / IVA"), vatTable);
        return content;
    }

    /**
     * Inner class so its listeners can call the pane's clearResult; holds one concept's inputs and
     * keeps its VAT field in step with base and percent.
     */
    private final class ConceptSection {
        final ComboBox<RetentionGuideCatalog.Concept> conceptBox = new ComboBox<>();
        final TextField baseField = new TextField();
        final TextField vatField = new TextField();
        final TextField irRateField = new TextField();
        final TextField vatRateField = new TextField();
        /**
         * Default invoice VAT percent, restored by clearForm.
         */
        final TextField vatPercentField = new TextField("15");
        final CheckBox autoVatCheckBox = new CheckBox("IVA calculado automáticamente");
        final Label helpLabel = new Label("Seleccione concepto de compra / pago.");
        final VBox container;

        /**
         * Index 1 or 2 only changes titles and prompts; whether the concept is mandatory is
         * decided by readConcept's argument.
         */
        ConceptSection(int index) {
            Label title = sectionTitle(index == 1 ? "Concepto 1 · obligatorio" : "Concepto 2 · opcional (factura con dos tratamientos)");
            conceptBox.getItems().setAll(RetentionGuideCatalog.CONCEPTS);
            conceptBox.setPromptText(index == 1 ? "Seleccione concepto principal" : "Sin segundo concepto");
            conceptBox.setMaxWidth(Double.MAX_VALUE);
            baseField.setPromptText(index == 1 ? "Base sin impuestos" : "Base adicional");
            vatField.setPromptText("IVA de este concepto");
            irRateField.setPromptText("IR %");
            vatRateField.setPromptText("Retención IVA %");
            GridPane grid = formGrid();
            grid.add(new Label("Tipo de compra / pago"), 0, 0);
            grid.add(conceptBox, 1, 0, 3, 1);
            grid.add(new Label("Base sin impuestos"), 0, 1);
            grid.add(baseField, 1, 1);
            grid.add(new Label("IVA del concepto"), 2, 1);
            grid.add(vatField, 3, 1);
            grid.add(new Label("% retención IR"), 0, 2);
            grid.add(irRateField, 1, 2);
            grid.add(new Label("% retención IVA"), 2, 2);
            grid.add(vatRateField, 3, 2);
            grid.add(new Label("IVA factura %"), 0, 3);
            grid.add(vatPercentField, 1, 3);
            autoVatCheckBox.setSelected(true);
            grid.add(autoVatCheckBox, 2, 3, 2, 1);
            ColumnConstraints c0 = new ColumnConstraints(); c0.setMinWidth(135);
            ColumnConstraints c1 = new ColumnConstraints(); c1.setHgrow(Priority.ALWAYS); c1.setMinWidth(235);
            ColumnConstraints c2 = new ColumnConstraints(); c2.setMinWidth(130);
            ColumnConstraints c3 = new ColumnConstraints(); c3.setHgrow(Priority.ALWAYS); c3.setMinWidth(215);
            grid.getColumnConstraints().addAll(c0, c1, c2, c3);
            helpLabel.setWrapText(true);
            helpLabel.getStyleClass().add("muted");
            container = new VBox(7, title, grid, helpLabel);
            // Base and percent edits recompute the VAT; the resulting vatField change then reaches
            // clearResult through the pane's text listener.
            baseField.textProperty().addListener((obs, oldV, newV) -> updateVat());
            vatPercentField.textProperty().addListener((obs, oldV, newV) -> updateVat());
            // The VAT field is editable only while automatic mode is off; switching it back on
            // overwrites a hand-entered VAT with the computed value.
            autoVatCheckBox.selectedProperty().addListener((obs, oldV, newV) -> {
                vatField.setEditable(!newV);
                updateVat();
                clearResult();
            });
            // Matches the initial checked state, because the listener above only fires on later
            // changes.
            vatField.setEditable(false);
        }

        /**
         * Recomputes VAT as RetentionMath.amount of base and percent; a blank base counts as zero,
         * and a half-typed value is ignored until it parses.
         */
        void updateVat() {
            if (!autoVatCheckBox.isSelected()) return;
            try {
                BigDecimal base = parseAmount(baseField.getText(), "base", true);
                BigDecimal percent = parseAmount(vatPercentField.getText(), "IVA facturado %", true);
                // Percents above 100 leave the previous VAT in place instead of writing an
                // out-of-range value.
                if (percent.compareTo(new BigDecimal("100")) > 0) return;
                String calculated = RetentionMath.amount(base, percent).toPlainString();
                // Writing only when the text differs avoids firing the text listeners, and so
                // another recalculation, for an unchanged value.
                if (!vatField.getText().equals(calculated)) vatField.setText(calculated);
            } catch (Exception ignored) {
                // Entrada incompleta durante la escritura; el cálculo principal informará el error.
            }
        }
    }

    /**
     * Per-concept result: base plus VAT, income withholding and VAT withholding, added across both
     * concepts in calculate.
     */
    private record ConceptAmounts(BigDecimal total, BigDecimal incomeWithholding, BigDecimal vatWithholding) {}
}
