/*
 * Checks how the form parser reads workbooks built with TaxFormsPaneTest.xlsx in a temporary
 * folder. The tests cover amount formats, where the period and form type come from, and which
 * inputs are refused with which message.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxFormParserTest {
    @TempDir Path dir;
    final TaxFormParser parser = new TaxFormParser();

    @Test
    void readsBothDecimalStylesParenthesesAndTheFormTypeFromItsTitle() throws Exception {
        TaxFormParser.ParsedForm form = parser.parseFile(TaxFormsPaneTest.xlsx(dir.resolve("f.xlsx"), new Object[][]{
                {"DECLARACIÓN DE RETENCIONES EN LA FUENTE"}, {"PERIODO: 2025/11"},
                {"303", "1.234,56"}, {"304", "1,234"}, {"307", "(50)"}, {"308", "", "", "12.5"}, {"309", 500.0, "310", 20.0}}));
        // The title text alone gives form 103, and the PERIODO line gives the year and month. With
        // no identification line, the RUC is empty.
        assertEquals(List.of("103", 2025, 11, ""), List.of(form.getFormType(), form.getFiscalYear(), form.getFiscalMonth(), form.getRuc()));
        // "1.234,56" and "1,234" are both read with grouping separators, and parentheses make an
        // amount negative. An amount three cells after its code is still found, and one row can
        // hold two code-and-amount pairs.
        assertEquals(Map.of("303", 1234.56, "304", 1234.0, "307", -50.0, "308", 12.5, "309", 500.0, "310", 20.0), form.getBoxes());
    }

    @Test
    void takesThePeriodFromTheFileNameOnlyWhenTheTextHasNone() throws Exception {
        // No text gives a period, so the 2024-07 in the file name is used.
        TaxFormParser.ParsedForm form = parser.parseFile(TaxFormsPaneTest.xlsx(dir.resolve("decl_2024-07.xlsx"), new Object[][]{
                {"FORMULARIO 104"}, {"401", 10.0}, {"411", 10.0}}));
        assertEquals(List.of("104", 2024, 7), List.of(form.getFormType(), form.getFiscalYear(), form.getFiscalMonth()));
    }

    @Test
    void refusesOtherFormatsUnknownFormsAndTooFewBoxes() throws Exception {
        Path text = Files.writeString(dir.resolve("f.txt"), "FORMULARIO 103");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> parser.parseFile(text)).getMessage().startsWith("Formato no soportado"));
        // Box codes with no title or form number cannot be classed as 103 or 104.
        Path unknown = TaxFormsPaneTest.xlsx(dir.resolve("x_2024-01.xlsx"), new Object[][]{{"303", 1.0}, {"304", 2.0}});
        assertTrue(assertThrows(IllegalArgumentException.class, () -> parser.parseFile(unknown)).getMessage().contains("103 o 104"));
        // A single box is too few, even when the form type is known.
        Path oneBox = TaxFormsPaneTest.xlsx(dir.resolve("y_2024-01.xlsx"), new Object[][]{{"FORMULARIO 103"}, {"303", 1.0}});
        assertTrue(assertThrows(IllegalArgumentException.class, () -> parser.parseFile(oneBox)).getMessage().startsWith("No se detectaron suficientes casilleros"));
    }
}
