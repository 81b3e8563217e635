/*
 * Turns a Form 101 tax declaration file into a map from box code to numeric amount. extract
 * collects the two-to-four-digit catalog codes as labels to look for. It then picks a reader by
 * file extension: PDF text through PDFBox, spreadsheet cells through POI, or the raw file read as
 * UTF-8 text. All three paths write into one insertion-ordered map that is shared by reference,
 * and every candidate amount passes through parseNumber to resolve its separators. An empty result
 * counts as a failure.
 */
package com.pritelor.modules.scvs.v100;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Extrae casilleros del formulario 101 desde Excel (xlsx, xls, xlsm), PDF
 * o cualquier otro archivo leído como texto (por ejemplo XML simple).
 */
final class Form101Extractor {
    /**
     * Matches an amount with two to six fractional digits after a dot or comma. It allows an
     * optional sign, an opening parenthesis, a dollar sign and a closing parenthesis. The first
     * alternative covers grouped forms such as "$ 1.234,56" and the second covers ungrouped ones
     * such as "1234.5678".
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[-+]?\\(?\\$?\\s*\\d{1,3}(?:[.,]\\d{3})*[.,]\\d{2,6}\\)?|[-+]?\\(?\\$?\\s*\\d+[.,]\\d{2,6}\\)?");
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[-+]?\\(?\\$?\\s*\\d+\\)?");

    ExtractionResult extract(Path file, Collection<CatalogRepository.CatalogEntry> catalog) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            throw new IOException("El archivo 101 no existe.");
        }
        var knownCodes = new LinkedHashSet<String>();
        for (var entry : catalog) {
            // Only codes of two to four digits become labels, because findCodes only sees digit
            // runs of that length.
            if (entry.code().matches("\\d{2,4}")) knownCodes.add(entry.code());
        }
        var ext = fileExtension(file);
        var values = new LinkedHashMap<String, Double>();
        if (ext.equals("pdf")) {
            readTextValues(readPdfText(file), knownCodes, values);
        } else if (ext.equals("xlsx") || ext.equals("xls") || ext.equals("xlsm")) {
            readExcelValues(file, knownCodes, values);
        } else {
            // Any other extension, including none, is read as UTF-8 text and handled by the same
            // text scanner as PDFs.
            var text = Files.readString(file, StandardCharsets.UTF_8);
            readTextValues(text, knownCodes, values);
        }
        if (values.isEmpty()) {
            throw new IOException("No se detectaron casilleros numéricos del Formulario 101. Verifique que el archivo corresponda a una declaración SRI legible.");
        }
        return new ExtractionResult(Collections.unmodifiableMap(values),
                "Archivo: " + file.getFileName() + " · " + values.size() + " casillero(s) numérico(s) detectado(s).");
    }

    private String readPdfText(Path file) throws IOException {
        try (var doc = Loader.loadPDF(file.toFile())) {
            var stripper = new PDFTextStripper();
            return stripper.getText(doc);
        }
    }

    private void readExcelValues(Path file, Set<String> knownCodes, Map<String, Double> values) throws IOException {
        try (InputStream in = Files.newInputStream(file); Workbook workbook = WorkbookFactory.create(in)) {
            // Cells are formatted as displayed. Under Locale.US, a value shown as 1,234.56 reaches
            // parseNumber with the comma as the grouping mark and the dot as the decimal mark.
            var formatter = new DataFormatter(Locale.US);
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    for (var cell : row) {
                        // Cell text is reduced to its digits, so a label cell reading "Casillero
                        // 399" matches code 399.
                        var label = normalizeCode(formatter.formatCellValue(cell));
                        if (!knownCodes.contains(label)) continue;
                        // El valor se busca en hasta cuatro celdas a la derecha del código.
                        for (int offset = 1; offset <= 4; offset++) {
                            Cell valueCell = row.getCell(cell.getColumnIndex() + offset);
                            if (valueCell == null) continue;
                            var value = parseNumber(formatter.formatCellValue(valueCell));
                            if (value != null) {
                                // put lets a later row or sheet overwrite an earlier value for the
                                // same code. The text path keeps the first value instead.
                                values.put(label, value);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure, including content that is not a spreadsheet, is rewrapped as a single
            // IOException that keeps the cause.
            throw new IOException("No fue posible leer el archivo Excel del Formulario 101.", ex);
        }
    }

    private void readTextValues(String rawText, Set<String> knownCodes, Map<String, Double> values) {
        // Java's \s does not match no-break spaces, so they are replaced here for the amount
        // patterns and the whitespace split.
        var text = rawText == null ? "" : rawText.replace('\u00A0', ' ').replace('\u202F', ' ');
        for (var line : text.split("\\R")) {
            var codesInLine = findCodes(line, knownCodes);
            for (var code : codesInLine) {
                // findCodeIndex returns the first occurrence, so a code repeated on one line
                // always reads from its first position.
                var idx = findCodeIndex(line, code);
                var next = findCodeFrom(line, idx + code.length(), knownCodes);
                // The window runs from just after the code to the next known code, or at most 140
                // characters. In "399 TOTAL 1.500,00 499 200,00", code 399 gets " TOTAL 1.500,00 "
                // and yields 1500.0, and 499 gets " 200,00".
                var segment = line.substring(Math.min(line.length(), idx + code.length()), next < 0 ? Math.min(line.length(), idx + code.length() + 140) : next);
                var value = parseAmountNear(segment);
                if (value != null) values.putIfAbsent(code, value);
            }
        }
        // Soporte de XML o texto aplanado: etiqueta y valor pueden estar separados por etiquetas, saltos o columnas.
        var compact = text.replace('|', ' ').split("\\s+");
        // Fills only the codes the line scan missed. It inspects up to eight following tokens and
        // stops at the next known code. A number counts if it has a dot or comma or directly
        // follows the code. Tokens 399, TOTAL, 1500.00 give 1500.0, but 399, TOTAL, 7 give
        // nothing.
        for (int i = 0; i < compact.length; i++) {
            var code = normalizeCode(compact[i]);
            if (!knownCodes.contains(code) || values.containsKey(code)) continue;
            for (int j = i + 1; j < Math.min(compact.length, i + 9); j++) {
                if (knownCodes.contains(normalizeCode(compact[j]))) break;
                var value = parseNumber(compact[j]);
                if (value != null && (compact[j].contains(".") || compact[j].contains(",") || j == i + 1)) {
                    values.put(code, value);
                    break;
                }
            }
        }
    }

    /**
     * Returns known codes in order, repeats included. A digit run touching other digits never
     * matches, so 12345 yields nothing.
     */
    private List<String> findCodes(String line, Set<String> knownCodes) {
        var result = new ArrayList<String>();
        var matcher = Pattern.compile("(?<!\\d)(\\d{2,4})(?!\\d)").matcher(line);
        while (matcher.find()) {
            if (knownCodes.contains(matcher.group(1))) result.add(matcher.group(1));
        }
        return result;
    }

    private int findCodeIndex(String line, String code) {
        var matcher = Pattern.compile("(?<!\\d)" + Pattern.quote(code) + "(?!\\d)").matcher(line);
        return matcher.find() ? matcher.start() : -1;
    }

    /**
     * find(start) restarts the scan after each unknown digit run until a known code is found. The
     * result is its start index, or -1.
     */
    private int findCodeFrom(String line, int start, Set<String> knownCodes) {
        var matcher = Pattern.compile("(?<!\\d)(\\d{2,4})(?!\\d)").matcher(line);
        while (matcher.find(start)) {
            if (knownCodes.contains(matcher.group(1))) return matcher.start();
            start = matcher.end();
        }
        return -1;
    }

    /**
     * Prefers the first decimal-looking amount. Without one, it takes the first integer, but only
     * if that integer has at most nine digits, so 1234567890 gives null.
     */
    private Double parseAmountNear(String segment) {
        var decimal = DECIMAL_PATTERN.matcher(segment);
        if (decimal.find()) return parseNumber(decimal.group());
        var integer = INTEGER_PATTERN.matcher(segment);
        if (integer.find()) {
            var raw = integer.group();
            var digits = raw.replaceAll("\\D", "");
            if (digits.length() <= 9) return parseNumber(raw);
        }
        return null;
    }

    /**
     * When a dot and a comma both appear, the last one is the decimal mark and the other is
     * dropped, so 1.234,56 becomes 1234.56. A lone comma followed by at most six digits is
     * decimal, so 1,5 gives 1.5, unless commas split the number into thousands groups, so 1,234
     * and 1,234,567 stay whole. A lone dot followed by more than six digits, or dots that split
     * the number into thousands groups as in 1.234.567, are removed. Enclosing
     * parentheses negate the value, so (500) gives -500.0.
     */
    private Double parseNumber(String raw) {
        if (raw == null) return null;
        var s = raw.trim().replace("$", "").replace(" ", "");
        if (s.isEmpty()) return null;
        boolean negative = s.startsWith("(") && s.endsWith(")");
        s = s.replace("(", "").replace(")", "");
        if (!s.matches("[-+]?\\d[\\d.,]*")) return null;
        int lastDot = s.lastIndexOf('.');
        int lastComma = s.lastIndexOf(',');
        char decimalSeparator = lastDot > lastComma ? '.' : ',';
        if (lastDot >= 0 && lastComma >= 0) {
            s = s.replace(String.valueOf(decimalSeparator == '.' ? ',' : '.'), "");
            if (decimalSeparator == ',') s = s.replace(',', '.');
        } else if (lastComma >= 0) {
            if (s.length() - lastComma - 1 <= 6 && !s.matches("[-+]?[1-9]\\d{0,2}(?:,\\d{3})+")) s = s.replace(',', '.'); else s = s.replace(",", "");
        } else if (lastDot >= 0 && (s.length() - lastDot - 1 > 6 || s.matches("[-+]?[1-9]\\d{0,2}(?:\\.\\d{3})+"))) {
            s = s.replace(".", "");
        }
        try {
            double value = Double.parseDouble(s);
            return negative ? -value : value;
        } catch (Exception ignored) {
            return null;
        }
    }

    private String normalizeCode(String value) {
        // Null, or text without digits, becomes "", which is never a known code.
        return value == null ? "" : value.trim().replaceAll("[^0-9]", "");
    }

    private String fileExtension(Path file) {
        var name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Returns the lowercased text after the last dot, so "report.PDF" gives pdf. A name with
        // no dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    record ExtractionResult(Map<String, Double> values, String summary) {}
}
