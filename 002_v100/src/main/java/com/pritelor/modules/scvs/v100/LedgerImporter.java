/*
 * Reads a trial-balance ledger from a CSV/TXT file or the first sheet of a spreadsheet and returns
 * one merged row per account code, plus a Spanish summary line. parseFile chooses a reader by file
 * extension. Both readers turn the file into a grid of string cells, and buildResult works on that
 * grid: it finds the header row, maps the columns, parses the amounts and sums rows that share a
 * code. The class holds no fields, so calls do not affect each other.
 */
package com.pritelor.modules.scvs.v100;

import com.pritelor.modules.scvs.v100.FinancialDataSource.TrialBalanceRow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LedgerImporter {

    /**
     * Entries keep the order in which each account code was first seen, because they are copied
     * from a LinkedHashMap.
     */
    record ImportResult(List<TrialBalanceRow> entries, String summary) {
        public List<TrialBalanceRow> getEntries() {
            return entries;
        }

        public String getSummary() {
            return summary;
        }
    }

    ImportResult parseFile(Path file) throws Exception {
        // Lowercasing with Locale.ROOT makes the extension check case-insensitive, so
        // "BALANCE.XLSX" goes to the spreadsheet reader; any other extension throws before the
        // file is opened.
        var name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        List<List<String>> cells;
        if (name.endsWith(".csv") || name.endsWith(".txt")) {
            cells = readCsv(file);
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx") || name.endsWith(".xlsm")) {
            cells = readSpreadsheet(file);
        } else {
            throw new IllegalArgumentException("Formato no admitido. Use XLS, XLSX, XLSM, CSV o TXT.");
        }
        return buildResult(cells);
    }

    // Apache POI is accessed through reflection so it is only needed at runtime.
    private List<List<String>> readSpreadsheet(Path file) throws Exception {
        // Only sheet 0 is read; if POI is not on the classpath this throws ClassNotFoundException.
        Class<?> factory = Class.forName("org.apache.poi.ss.usermodel.WorkbookFactory");
        Object workbook = factory.getMethod("create", File.class).invoke(null, file.toFile());
        try {
            Object sheet = workbook.getClass().getMethod("getSheetAt", int.class).invoke(workbook, 0);
            Iterable<?> rows = (Iterable<?>) sheet;
            // Cells are read as displayed under Locale.US, and a formula cell as its last computed
            // value, so code 1101 reads "1101" and not "1101.0".
            Object formatter = Class.forName("org.apache.poi.ss.usermodel.DataFormatter").getConstructor(Locale.class).newInstance(Locale.US);
            formatter.getClass().getMethod("setUseCachedValuesForFormulaCells", boolean.class).invoke(formatter, true);
            var format = formatter.getClass().getMethod("formatCellValue", Class.forName("org.apache.poi.ss.usermodel.Cell"));
            List<List<String>> result = new ArrayList<>();
            for (Object row : rows) {
                // getLastCellNum is one past the last cell index and can be negative for an empty
                // row, which Math.max turns into zero iterations.
                int last = ((Number) row.getClass().getMethod("getLastCellNum").invoke(row)).intValue();
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < Math.max(0, last); i++) {
                    Object cell = row.getClass().getMethod("getCell", int.class).invoke(row, i);
                    cells.add(cell == null ? "" : ((String) format.invoke(formatter, cell)).trim());
                }
                result.add(cells);
                // The check runs after the row is added, so the 200,001st row is the one that
                // throws.
                if (result.size() > 200_000) {
                    throw new IllegalArgumentException("El archivo supera 200.000 filas. Divida la carga.");
                }
            }
            return result;
        } finally {
            // Errors from close are swallowed so they cannot hide the returned grid or the
            // exception already in flight.
            try { workbook.getClass().getMethod("close").invoke(workbook); } catch (Exception ignored) {}
        }
    }

    private List<List<String>> readCsv(Path file) throws IOException {
        // The whole file is held in memory, and unlike the spreadsheet path there is no row limit.
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            // A file that is not UTF-8 is read in the Windows code page of Spanish-locale exports.
            lines = new String(Files.readAllBytes(file), Charset.forName("windows-1252")).lines().toList();
        }
        // The delimiter comes from the header row that findHeaderRow picks among the non-blank
        // lines (the first one when none qualifies) and is then used for every line.
        List<List<String>> nonBlank = lines.stream().filter(s -> !s.isBlank()).map(List::of).toList();
        char delimiter = detectDelimiter(nonBlank.isEmpty() ? "" : nonBlank.get(findHeaderRow(nonBlank)).get(0));
        List<List<String>> rows = new ArrayList<>();
        for (String line : lines) {
            // Blank lines are dropped here, so the header row number in the summary counts
            // non-blank lines only.
            if (!line.isBlank()) {
                rows.add(splitCsvLine(line, delimiter));
            }
        }
        return rows;
    }

    private ImportResult buildResult(List<List<String>> cells) {
        if (cells.isEmpty()) {
            throw new IllegalArgumentException("El archivo no contiene datos.");
        }
        int headerIndex = findHeaderRow(cells);
        List<String> header = cells.get(headerIndex);
        int code = findColumn(header, "codigo", "código", "cuenta", "account");
        int desc = findColumn(header, "nombre", "descripcion", "descripción", "detalle", "account name");
        int debit = findColumn(header, "debe", "debito", "débito", "debit");
        int credit = findColumn(header, "haber", "credito", "crédito", "credit");
        int balance = findColumn(header, "saldo", "balance", "valor");
        // The defaults are column 0 for the code and column 1 for the name, or column 0 when the
        // header has a single cell.
        if (code < 0) code = 0;
        if (desc < 0) desc = Math.min(1, header.size() - 1);
        // Without recognised value headers, fall back to positional columns.
        if (balance < 0 && debit < 0 && credit < 0) {
            // For example, a four-cell header with no value keywords reads debit from column 2 and
            // credit from column 3.
            if (header.size() >= 4) { debit = 2; credit = 3; }
            else if (header.size() >= 3) { balance = 2; }
            else throw new IllegalArgumentException("No se identificaron columnas de valores.");
        }

        Map<String, TrialBalanceRow> accounts = new LinkedHashMap<>();
        int skipped = 0;
        for (int i = headerIndex + 1; i < cells.size(); i++) {
            List<String> row = cells.get(i);
            String rawCode = cellAt(row, code).trim();
            String rawName = cellAt(row, desc).trim();
            // Rows without a code or name are counted as skipped, but all-zero rows below are
            // dropped without being counted.
            if (rawCode.isBlank() || rawName.isBlank()) { skipped++; continue; }
            double debitValue = debit >= 0 ? parseAmount(cellAt(row, debit)) : 0.0;
            double creditValue = credit >= 0 ? parseAmount(cellAt(row, credit)) : 0.0;
            // Without a balance column the balance is debit minus credit, so 150 debe and 40 haber
            // gives 110.
            double balanceValue = balance >= 0 ? parseAmount(cellAt(row, balance)) : (debitValue - creditValue);
            if (Math.abs(balanceValue) < 0.0000001 && Math.abs(debitValue) < 0.0000001 && Math.abs(creditValue) < 0.0000001) {
                continue;
            }
            // Rows sharing an account code are merged by summing their values.
            TrialBalanceRow existing = accounts.get(rawCode);
            // The first row's name is kept, and every merged row is built with id 0L.
            if (existing == null) {
                accounts.put(rawCode, new TrialBalanceRow(0L, rawCode, rawName, debitValue, creditValue, balanceValue));
            } else {
                accounts.put(rawCode, new TrialBalanceRow(0L, rawCode,
                        existing.name().isBlank() ? rawName : existing.name(),
                        existing.debit() + debitValue,
                        existing.credit() + creditValue,
                        existing.balance() + balanceValue));
            }
        }
        if (accounts.isEmpty()) {
            throw new IllegalArgumentException("No se encontraron cuentas con valores. Revise los encabezados del archivo.");
        }
        // The header row index is shown one-based, so index 0 is reported as row 1.
        return new ImportResult(new ArrayList<>(accounts.values()),
                "Filas importadas: " + accounts.size() + " · omitidas: " + skipped
                        + " · encabezado detectado en fila " + (headerIndex + 1));
    }

    private int findHeaderRow(List<List<String>> cells) {
        // The first of up to 25 rows whose joined text contains at least two tokens is the header,
        // otherwise row 0 is used; the text is only lowercased, not normalized, so both accented
        // and plain spellings are listed.
        int limit = Math.min(25, cells.size());
        for (int i = 0; i < limit; i++) {
            String joined = String.join(" ", cells.get(i)).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String token : new String[]{"cuenta", "codigo", "código", "nombre", "saldo", "debe", "haber", "balance"}) {
                if (joined.contains(token)) score++;
            }
            if (score >= 2) return i;
        }
        return 0;
    }

    private int findColumn(List<String> header, String... tokens) {
        // Columns are scanned left to right, so the leftmost header cell that contains any token
        // wins, whatever the order of the tokens.
        for (int i = 0; i < header.size(); i++) {
            String value = normalize(header.get(i));
            for (String token : tokens) {
                if (value.contains(normalize(token))) return i;
            }
        }
        return -1;
    }

    private String normalize(String value) {
        // "Débito ($)" becomes "debito": the accent is replaced, the symbols become spaces, and
        // the spaces are collapsed and trimmed.
        return String.valueOf(value).toLowerCase(Locale.ROOT)
                .replace("á", "a").replace("é", "e").replace("í", "i")
                .replace("ó", "o").replace("ú", "u")
                .replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    private String cellAt(List<String> row, int index) {
        return index >= 0 && index < row.size() ? row.get(index) : "";
    }

    // Accepts both decimal styles; a value in parentheses is negative.
    private double parseAmount(String raw) {
        String value = String.valueOf(raw).trim();
        if (value.isBlank()) return 0.0;
        boolean negative = value.startsWith("(") && value.endsWith(")");
        value = value.replace("$", "").replace(" ", "").replace("(", "").replace(")", "");
        // "1.234,56" and "1,234.56" both become 1234.56, because whichever separator comes last is
        // taken as the decimal point.
        if (value.contains(",") && value.contains(".")) {
            if (value.lastIndexOf(',') > value.lastIndexOf('.')) {
                value = value.replace(".", "").replace(',', '.');
            } else {
                value = value.replace(",", "");
            }
        } else if (value.contains(",")) {
            int comma = value.lastIndexOf(',');
            // With a lone comma, one or two trailing digits make it a decimal point ("12,5" gives
            // 12.5), while three make it a thousands separator ("1,234" gives 1234).
            if (value.length() - comma - 1 <= 2) value = value.replace(',', '.');
            else value = value.replace(",", "");
        } else if (value.matches("[-+]?[1-9]\\d{0,2}(\\.\\d{3})+")) {
            // Dots alone that split the number into thousands groups are thousands separators
            // ("1.234" gives 1234, "1.234.567" gives 1234567).
            value = value.replace(".", "");
        }
        try {
            double result = Double.parseDouble(value);
            return negative ? -result : result;
        } catch (Exception e) {
            // Any text that still fails to parse counts as 0.0, which makes the row look empty to
            // buildResult.
            return 0.0;
        }
    }

    private char detectDelimiter(String line) {
        int semicolon = countChar(line, ';');
        int comma = countChar(line, ',');
        int tab = countChar(line, '\t');
        // Ties favour tab and then semicolon, so a line with none of the three characters yields
        // tab; "a;b,c;d" yields ';'.
        if (tab >= semicolon && tab >= comma) return '\t';
        return semicolon >= comma ? ';' : ',';
    }

    private int countChar(String line, char ch) {
        int count = 0;
        for (char item : line.toCharArray()) if (item == ch) count++;
        return count;
    }

    private List<String> splitCsvLine(String line, char delimiter) {
        List<String> out = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Quotes are not kept in the cell; a doubled quote inside a quoted section adds one
            // literal quote, and delimiters inside quotes are kept as text.
            if (ch == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (ch == delimiter && !quoted) {
                out.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(ch);
            }
        }
        // The last cell is always added, so "a;" splits into "a" and an empty cell.
        out.add(cell.toString());
        return out;
    }
}
