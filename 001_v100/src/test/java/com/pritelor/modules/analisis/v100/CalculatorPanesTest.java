/*
 * Drives the two calculator panes through their controls as a user would, then reads back the
 * rendered texts. The retention pane is filled through its four combo boxes and its labelled
 * fields, and its totals update as values change. It is then switched to the review choice, so
 * both the inline hint and the alert from the calculate button are checked. The
 * undistributed-profit pane is reached through its text fields by position, and the test also
 * checks the alert raised for a negative deduction.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.testsupport.FxTestSupport;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class CalculatorPanesTest extends FxTestSupport {
    @Test
    void retentionCalculatorGivesTheGuideExampleAddsASecondConceptAndBlocksOnReview() throws Exception {
        RetentionCalculatorPane pane = show(() -> new RetentionCalculatorPane(stage));
        // The combos are used by position: buyer type, supplier type, first concept and second
        // concept.
        List<ComboBox<Object>> combos = all(pane, ".combo-box");
        onFx(() -> {
            combos.get(0).setValue("Agente de retención");
            combos.get(1).setValue("Otro proveedor (agente o normal)");
            combos.get(2).setValue(RetentionGuideCatalog.CONCEPTS.get(8));
            field(pane, "Base sin impuestos").setText("555");
            return null;
        });
        // 83.25 is 15 % of 555, and 638.25 is the base plus that VAT. 138.75 is 55.50 plus 83.25,
        // and 499.50 is 638.25 minus 138.75.
        assertEquals("83.25", field(pane, "IVA de este concepto").getText());
        assertTrue(texts(pane).containsAll(List.of("$ 638.25", "$ 55.50", "$ 83.25", "$ 138.75", "$ 499.50")), texts(pane).toString());

        onFx(() -> { combos.get(3).setValue(RetentionGuideCatalog.CONCEPTS.get(0)); field(pane, "Base adicional").setText("100"); return null; });
        // This adds a base of 100 under the first concept. 753.25 is 638.25 + 115, 145.25 is
        // 138.75 + 2.00 + 4.50, and 608.00 is 753.25 − 145.25.
        assertTrue(texts(pane).containsAll(List.of("$ 753.25", "$ 2.00", "$ 4.50", "$ 145.25", "$ 608.00")), texts(pane).toString());

        onFx(() -> { combos.get(0).setValue("No sé / revisar"); return null; });
        assertTrue(texts(pane).contains("Para calcular: Revise en el RUC la calidad tributaria del comprador o proveedor."));
        fire(button(pane, "Calcular retenciones"));
        assertEquals("No se puede calcular: Revise en el RUC la calidad tributaria del comprador o proveedor.", answer(ButtonType.OK));
    }

    @Test
    void undistributedProfitsGiveBaseRateAdvanceAndInstallmentsAndRefuseNegativeDeductions() throws Exception {
        UndistributedProfitsPane pane = show(() -> new UndistributedProfitsPane(stage));
        // The first text field is skipped; the next seven are the boxes, in order.
        List<TextField> boxes = FxTestSupport.<TextField>all(pane, ".text-field").subList(1, 8);
        onFx(() -> { boxes.get(0).setText("150000"); boxes.get(1).setText("60001,00"); boxes.get(3).setText("10000"); return null; });
        fire(button(pane, "Calcular"));
        // 150000 + 60001 − 10000 = 200001. 0.75 % of that is 1500.0075, shown as 1500.01, and the
        // third installment carries the extra cent. The comma in 60001,00 is read as a decimal
        // separator.
        assertTrue(texts(pane).contains("Base: $200001.00     Tarifa: 0.75 %\nPago a cuenta: $1500.01    Declaración referencial: SÍ"
                + "\nCuotas: agosto $500.00 · septiembre $500.00 · octubre $500.01"), texts(pane).toString());

        onFx(() -> { boxes.get(4).setText("-1"); return null; });
        fire(button(pane, "Calcular"));
        assertEquals("Revise los importes: Los casilleros 403–406 se ingresan como deducciones positivas.", answer(ButtonType.OK));
    }
}
