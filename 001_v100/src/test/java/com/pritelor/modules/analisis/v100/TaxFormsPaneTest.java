/*
 * Covers the tax forms pane together with the parser and store beneath it. The tests create
 * companies, import a 103 workbook and a 104 text PDF, and refuse the same file twice. They also
 * check the month, form, text and only-values filters on the imports table and box grids, and
 * deleting an import. Fixtures are built on the fly: xlsx writes any matrix of cells, form103Xlsx
 * lays out labelled rows, and form104Pdf draws one text line per entry. Tests that open the pane
 * save the imports and the company first, then select the company.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.testsupport.FxTestSupport;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class TaxFormsPaneTest extends FxTestSupport {
    static final String RUC = "0991234567001";
    /**
     * The current year keeps the fixtures' periods and the store's per-year queries in agreement.
     */
    static final int YEAR = LocalDate.now().getYear();

    /** A workbook with one sheet; Double cells are numeric, the rest text. */
    static Path xlsx(Path file, Object[][] rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("DECLARACION");
            for (int r = 0; r < rows.length; r++) {
                var row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A cell must be a Double or a String; any other value fails the cast.
                    if (rows[r][c] instanceof Double d) row.createCell(c).setCellValue(d); else row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /** A 103 workbook: label cells as the SRI export lays them out, one box code and its amount per row. */
    static Path form103Xlsx(Path dir) throws Exception {
        // The 1031 obligation line, the identification line and the "MARZO" period line are
        // expected to yield form 103, the RUC and month 3 on import.
        return xlsx(dir.resolve("retenciones_103.xlsx"), new Object[][]{{"OBLIGACIÓN TRIBUTARIA: 1031"}, {"IDENTIFICACIÓN: " + RUC},
                {"PERÍODO FISCAL: MARZO " + YEAR}, {"303", "Honorarios", 1000.0}, {"353", "Retenido", 100.0}, {"499", "Total", 100.0}});
    }

    /** A 104 declaration as a text PDF. */
    static Path form104Pdf(Path dir) throws Exception {
        Path file = dir.resolve("iva_104.pdf");
        // The content stream is closed by its own try block before save, so the drawn text is part
        // of the page that gets written.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                // Lines are drawn downward from y = 720, 20 points apart, each in its own text
                // block.
                float y = 720;
                for (String line : List.of("DECLARACION DE IVA - FORMULARIO 104", "IDENTIFICACION: " + RUC, "PERIODO FISCAL: 03/" + YEAR,
                        "401 2.500,00 411 2.500,00 421 375,00", "409 2.500,00 419 2.500,00", "423 500 429 20")) {
                    content.beginText(); content.newLineAtOffset(50, y); content.showText(line); content.endText(); y -= 20;
                }
            }
            doc.save(file.toFile());
        }
        return file;
    }

    @Test
    void newCompanyDialogSavesAndListsTheCompanyAndRefusesABlankIdentification() throws Exception {
        TaxFormsPane pane = show(() -> new TaxFormsPane(stage));
        fire(button(pane, "Nueva empresa"));
        // The values are the identification, then the name.
        fill(RUC, "Comercial Andina S.A.");
        assertTrue(answer(ButtonType.OK).startsWith("Empresa creada"));
        ComboBox<SriCompanyRepository.Company> companies = FxTestSupport.<ComboBox<SriCompanyRepository.Company>>all(pane, ".combo-box").get(0);
        assertEquals(List.of(new SriCompanyRepository.Company(RUC, "Comercial Andina S.A.")), companies.getItems());

        fire(button(pane, "Nueva empresa"));
        // A blank identification is refused, and the list keeps its one company.
        fill(null, "Sin identificación");
        assertEquals("No fue posible guardar la empresa: La identificación de la empresa es obligatoria.", answer(ButtonType.OK));
        assertEquals(1, companies.getItems().size());
    }

    @Test
    void importsA103WorkbookAndA104PdfAndRefusesTheSameFileTwice() throws Exception {
        TaxFormParser parser = new TaxFormParser();
        TaxDeclarationStore store = new TaxDeclarationStore();
        TaxFormParser.ParsedForm form103 = parser.parseFile(form103Xlsx(dataDir));
        TaxFormParser.ParsedForm form104 = parser.parseFile(form104Pdf(dataDir));
        assertEquals(List.of("103", YEAR, 3, RUC), List.of(form103.getFormType(), form103.getFiscalYear(), form103.getFiscalMonth(), form103.getRuc()));
        assertEquals(List.of("104", YEAR, 3, RUC), List.of(form104.getFormType(), form104.getFiscalYear(), form104.getFiscalMonth(), form104.getRuc()));
        assertEquals(List.of(375.0, 500.0, 20.0), List.of(form104.getBoxes().get("421"), form104.getBoxes().get("423"), form104.getBoxes().get("429")));
        // The 500 that follows 423 is its amount and is never recorded as a box.
        assertFalse(form104.getBoxes().containsKey("500"));
        store.saveImport(RUC, form103);
        store.saveImport(RUC, form104);

        // Reparsing the same PDF path and saving it again is refused as already imported, so the
        // year still holds two imports.
        IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class, () -> store.saveImport(RUC, parser.parseFile(form104.getPath())));
        assertTrue(duplicate.getMessage().contains("ya fue importado"));
        assertEquals(2, store.listImports(RUC, YEAR).size());
        assertEquals(1000.0, store.sumByBox(RUC, YEAR, "103").get("303")[2]);
        assertEquals(2500.0, store.sumByBox(RUC, YEAR, "104").get("401")[12]);
    }

    @Test
    void tablesAndGridsFollowTheMonthFormTextAndValueFilters() throws Exception {
        TaxDeclarationStore store = new TaxDeclarationStore();
        store.saveImport(RUC, new TaxFormParser().parseFile(form103Xlsx(dataDir)));
        store.saveImport(RUC, new TaxFormParser().parseFile(form104Pdf(dataDir)));
        new SriCompanyRepository().save(RUC, "Comercial Andina S.A.", null);
        TaxFormsPane pane = show(() -> new TaxFormsPane(stage));
        List<ComboBox<Object>> combos = all(pane, ".combo-box");
        // The combos are used by position: company first, month third, form fourth.
        ComboBox<Object> company = combos.get(0), month = combos.get(2), form = combos.get(3);
        TableView<TaxDeclarationStore.ImportRecord> imports = FxTestSupport.<TableView<TaxDeclarationStore.ImportRecord>>all(pane, ".table-view").get(0);
        TextField search = field(pane, "Buscar por casillero, descripción o archivo");
        CheckBox onlyValues = FxTestSupport.<CheckBox>all(pane, ".check-box").get(0);

        onFx(() -> { company.getSelectionModel().select(0); return null; });
        // Selecting the company lists both imports and counts files per form. It also fills the
        // grids with amounts grouped by thousands.
        assertEquals(2, imports.getItems().size());
        assertTrue(texts(pane).contains("103: 1 archivo(s) · 104: 1 archivo(s)"));
        assertTrue(texts(pane).contains("1,000.00"));
        assertTrue(texts(pane).contains("375.00"));

        onFx(() -> { form.setValue("104"); return null; });
        assertEquals(List.of("iva_104.pdf"), imports.getItems().stream().map(TaxDeclarationStore.ImportRecord::getSourceFile).toList());
        onFx(() -> { form.setValue("Todos"); search.setText("XLSX"); return null; });
        assertEquals(List.of("retenciones_103.xlsx"), imports.getItems().stream().map(TaxDeclarationStore.ImportRecord::getSourceFile).toList());
        // No import belongs to April, so the table empties. The grid shows the April and total
        // headings instead of March.
        onFx(() -> { search.setText(""); month.setValue("Abril"); return null; });
        assertTrue(imports.getItems().isEmpty());
        assertTrue(texts(pane).contains("ABRIL") && texts(pane).contains("TOTAL") && !texts(pane).contains("MARZO"));

        // This line has no amounts; it is shown until only-values is ticked.
        String emptyLine = "Servicios donde prevalece el intelecto no relacionados con título profesional (304 / 354)";
        assertTrue(texts(pane).contains(emptyLine));
        // With March selected again and only-values ticked, both imports return. The empty line is
        // hidden, while the 303/353 line, which has an amount, stays.
        onFx(() -> { month.setValue("Marzo"); onlyValues.setSelected(true); return null; });
        assertEquals(2, imports.getItems().size());
        assertFalse(texts(pane).contains(emptyLine));
        assertTrue(texts(pane).contains("Honorarios profesionales y demás pagos por servicios relacionados con título profesional (303 / 353)"));
    }

    @Test
    void deletingTheSelectedImportRemovesItAndItsSums() throws Exception {
        TaxDeclarationStore store = new TaxDeclarationStore();
        store.saveImport(RUC, new TaxFormParser().parseFile(form103Xlsx(dataDir)));
        new SriCompanyRepository().save(RUC, "Comercial Andina S.A.", null);
        TaxFormsPane pane = show(() -> new TaxFormsPane(stage));
        onFx(() -> { FxTestSupport.<ComboBox<Object>>all(pane, ".combo-box").get(0).getSelectionModel().select(0); return null; });
        TableView<Object> imports = FxTestSupport.<TableView<Object>>all(pane, ".table-view").get(0);
        // The single 103 import is selected before deleting.
        onFx(() -> { imports.getSelectionModel().select(0); return null; });

        fire(button(pane, "Eliminar importación seleccionada"));
        // After the YES confirmation the store has no sums left for the year. The grid no longer
        // shows 1,000.00.
        answer(ButtonType.YES);
        assertTrue(imports.getItems().isEmpty());
        assertTrue(store.sumByBox(RUC, YEAR, "103").isEmpty());
        assertFalse(texts(pane).contains("1,000.00"));
    }
}
