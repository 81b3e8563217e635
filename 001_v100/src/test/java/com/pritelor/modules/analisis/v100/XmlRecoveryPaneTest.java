/*
 * Drives the XML recovery pane through its own buttons and dialogs, against a local HTTP
 * authorization server that is started once for the class and given the vouchers folder. The first
 * test checks that manual keys are validated, then checks how the type filter and the marking
 * buttons change the visible, imported and marked counts in the status label. The second test
 * marks two keys and starts a query. It adds a third key while the run is still going, then checks
 * the recovery CSV and the saved authorized XML in the test's own data folder.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.testsupport.FxTestSupport;
import com.pritelor.taxengine.stubs.SriAuthorizationServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

class XmlRecoveryPaneTest extends FxTestSupport {
    /**
     * Today's date as ddMMyyyy, so the keys below carry a current emission date.
     */
    static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"));
    /**
     * The parts add up to 8 + 2 + 13 + 1 + 6 + 9 + 8 + 1 + 1 = 49 digits, the exact length the
     * pane requires; the three keys differ only in the two digits after the date, the sequence
     * part and the last digit.
     */
    static final String INVOICE = TODAY + "01" + "0991234567001" + "2" + "001001" + "000000123" + "12345678" + "1" + "7";
    static final String RETENTION = TODAY + "07" + "0991234567001" + "2" + "001001" + "000000045" + "12345678" + "1" + "3";
    static final String CREDIT_NOTE = TODAY + "04" + "0991234567001" + "2" + "001001" + "000000077" + "12345678" + "1" + "5";
    /**
     * Shared by both tests; the server reads voucher files from it, and only the second test
     * writes one.
     */
    @TempDir static Path vouchers;
    static SriAuthorizationServer sri;

    @BeforeAll
    static void startSriStandIn() throws Exception {
        sri = new SriAuthorizationServer(0, vouchers);
        // The pane finds the server through this system property, which is set before any pane is
        // built in this class.
        System.setProperty("sri.authorization.url", "http://127.0.0.1:" + sri.port() + "/AutorizacionComprobantesOffline");
    }

    @AfterAll
    static void stopSriStandIn() { sri.stop(); }

    /**
     * Opens the manual key dialog, types the key into its only text field and presses OK.
     */
    static void addKey(XmlRecoveryPane pane, String key) throws Exception {
        fire(button(pane, "Agregar clave manual"));
        fill(key);
    }

    /**
     * Returns the first label whose text contains " visibles / ", or "" when no such label exists.
     */
    static String status(XmlRecoveryPane pane) { return FxTestSupport.<Label>all(pane, ".label").stream().map(Label::getText).filter(t -> t.contains(" visibles / ")).findFirst().orElse(""); }

    @Test
    void manualKeysAreCheckedAndFollowTheTypeFilterAndMarks() throws Exception {
        XmlRecoveryPane pane = show(() -> new XmlRecoveryPane(stage));
        // Dropping the first character leaves 48 digits, which triggers the length error.
        addKey(pane, INVOICE.substring(1));
        assertEquals("La clave de acceso debe tener exactamente 49 dígitos.", answer(ButtonType.OK));
        // Keeps the 49 digits but swaps in an old date, which fails the emission-date check.
        addKey(pane, "01012020" + INVOICE.substring(8));
        assertTrue(answer(ButtonType.OK).startsWith("La fecha de emisión codificada"));
        addKey(pane, INVOICE);
        addKey(pane, RETENTION);
        TableView<?> table = FxTestSupport.<TableView<?>>all(pane, ".table-view").get(0);
        // Both valid keys are listed; the two rejected ones were never added.
        assertEquals(2, table.getItems().size());

        // Index 1 because the type filter is the second combo box in scene-graph order.
        ComboBox<String> type = FxTestSupport.<ComboBox<String>>all(pane, ".combo-box").get(1);
        onFx(() -> { type.setValue("Retenciones"); return null; });
        assertEquals(1, table.getItems().size());
        fire(button(pane, "Seleccionar filtrados"));
        // Only the single retention row is visible, so only that row is marked.
        assertTrue(status(pane).contains("1 visibles / 2 importados · 1 marcados"), status(pane));
        onFx(() -> { type.setValue("Todos"); return null; });
        // Unmarks every row, including rows the filter hid earlier.
        fire(button(pane, "Desmarcar todos"));
        assertTrue(status(pane).contains("2 visibles / 2 importados · 0 marcados"), status(pane));
    }

    @Test
    void aRunSavesTheAuthorizedXmlAndLogsAKeyWithoutAuthorization() throws Exception {
        // Only the invoice gets a voucher file, with a signature element; the retention has none,
        // so the log expects SIN_AUTORIZACION_DEVUELTA for it.
        Files.writeString(vouchers.resolve(INVOICE + ".xml"), "<factura id=\"comprobante\"><infoTributaria><ambiente>2</ambiente><claveAcceso>" + INVOICE
                + "</claveAcceso></infoTributaria><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignatureValue>QUJD</ds:SignatureValue></ds:Signature></factura>");
        XmlRecoveryPane pane = show(() -> new XmlRecoveryPane(stage));
        addKey(pane, INVOICE);
        addKey(pane, RETENTION);
        fire(button(pane, "Seleccionar filtrados"));
        fire(button(pane, "Consultar seleccionados"));
        // A key added while the run is in progress: these three steps are queued on the FX thread
        // before anything the run posts, so the run ends only after the key is added.
        DialogPane confirm = dialog();
        Platform.runLater(((Button) confirm.lookupButton(ButtonType.YES))::fire);
        // Firing the button blocks inside the key dialog's showAndWait, so this future completes
        // only after the next step fills in the dialog and closes it.
        Future<Object> added = WaitForAsyncUtils.asyncFx(() -> { button(pane, "Agregar clave manual").fire(); return null; });
        // The newest window is the key dialog just opened by the step above.
        Platform.runLater(() -> { DialogPane key = (DialogPane) Window.getWindows().get(Window.getWindows().size() - 1).getScene().getRoot();
            ((TextField) key.lookup(".text-field")).setText(CREDIT_NOTE); ((Button) key.lookupButton(ButtonType.OK)).fire(); });
        added.get(30, TimeUnit.SECONDS);
        Path log = dataDir.resolve("xml-recovery360/registro_recuperacion.csv");
        // The run's end re-enables the start button and writes the log in the same FX step, so
        // the log is read once that step is over and never half-written.
        Button start = button(pane, "Consultar seleccionados");
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !start.isDisabled());
        WaitForAsyncUtils.waitForFxEvents();

        List<String> lines = Files.readAllLines(log);
        // A header line plus one line for each of the three keys.
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).startsWith("\"" + INVOICE + "\";\"Facturas\";\"XML_AUTORIZADO\";\"200\""), lines.get(1));
        assertTrue(lines.get(2).startsWith("\"" + RETENTION + "\";\"Retenciones\";\"SIN_AUTORIZACION_DEVUELTA\";\"200\""), lines.get(2));
        // The key added during the run is logged as PENDIENTE, without an HTTP status.
        assertTrue(lines.get(3).startsWith("\"" + CREDIT_NOTE + "\";\"Notas de crédito\";\"PENDIENTE\""), lines.get(3));
        String saved = Files.readString(dataDir.resolve("xml-recovery360/xml_recuperados/" + INVOICE + ".xml"));
        assertTrue(saved.contains("<autorizacion><estado>AUTORIZADO</estado><numeroAutorizacion>" + INVOICE + "</numeroAutorizacion>"), saved);
    }
}
