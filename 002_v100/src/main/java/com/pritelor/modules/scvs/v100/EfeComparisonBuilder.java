/*
 * Turns a current and a previous set of Form101 lines into a comparative cash-flow statement. Two
 * tab-separated resources are loaded once per instance: a matrix whose I..S cells hold formulas,
 * and an EFE model whose rows hold formulas over matrix cells and other EFE rows. Each
 * buildComparison call makes a new Evaluator, which resolves these formulas recursively through
 * FormulaEvaluator, caching each result and guarding against cycles. The numeric-coded rows are
 * then set beside the declared change in cash.
 */
package com.pritelor.modules.scvs.v100;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class EfeComparisonBuilder {

    /**
     * Field initializers run at construction, so a missing or malformed resource makes the
     * constructor throw IllegalStateException. Both maps are read-only afterwards.
     */
    private final Map<Integer, MatrixRow> matrixRows = loadMatrix();
    private final Map<Integer, EfeRow> efeRows = loadEfeModel();

    ComparisonResult buildComparison(Map<String, FinancialDataSource.Form101Line> currentLines,
                                     Map<String, FinancialDataSource.Form101Line> previousLines) {
        Map<String, Double> cValues = toValueMap(currentLines);
        Map<String, Double> pValues = toValueMap(previousLines);
        // A new Evaluator per call ties its caches to this pair of forms, so no values carry over
        // from an earlier call.
        Evaluator evaluator = new Evaluator(cValues, pValues);
        LinkedHashMap<String, CashflowLine> mappedLines = new LinkedHashMap<>();
        for (EfeRow row : efeRows.values()) {
            // Only rows with all-digit codes become output lines, in resource order, while other
            // rows can still be reached from formulas. A repeated code keeps its first position
            // but takes the later row's amount.
            if (!row.code.matches("\\d+")) continue;
            double value = evaluator.efeValue(row.id);
            // Values are rounded only for output, e.g. 12.3456 gives 12.35. The cached values stay
            // unrounded.
            mappedLines.put(row.code, new CashflowLine(row.code, row.name, round2(value)));
        }

        // Saldo de efectivo: casillero 311 del formulario anterior y del actual.
        double previousCash = pValues.getOrDefault("311", 0.0);
        double currentCash = cValues.getOrDefault("311", 0.0);
        // Example: box 311 at 1,000.00 before and 1,500.50 now gives a declared variation of
        // 500.50, which is set beside the rounded 9505 line.
        double declaredVariation = currentCash - previousCash;
        // When there is no 9505 line, the calculated total is 0.0.
        double calculatedTotal = mappedLines.getOrDefault("9505", new CashflowLine("", "", 0.0)).amount;
        String summary = "EFE comparativo generado desde Formularios 101. "
                + "Efectivo inicial=" + formatAmount(previousCash)
                + ", final declarado=" + formatAmount(currentCash)
                + ", variación declarada=" + formatAmount(declaredVariation)
                + ", flujo calculado=" + formatAmount(calculatedTotal) + ".";
        return new ComparisonResult(Collections.unmodifiableMap(mappedLines), previousCash, currentCash, declaredVariation, calculatedTotal, summary);
    }

    private Map<String, Double> toValueMap(Map<String, FinancialDataSource.Form101Line> lines) {
        HashMap<String, Double> values = new HashMap<>();
        // Keys come from each line's own code, and a repeated code keeps the last amount iterated.
        for (FinancialDataSource.Form101Line line : lines.values()) values.put(line.code(), line.amount());
        return values;
    }

    private Map<Integer, MatrixRow> loadMatrix() {
        LinkedHashMap<Integer, MatrixRow> rows = new LinkedHashMap<>();
        try (BufferedReader reader = openResource("cashflow_matrix.tsv")) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] p = line.split("\\t", -1);
                // split with limit -1 keeps trailing empty fields, so rows with blank last columns
                // still reach 14 fields. Shorter lines are skipped.
                if (p.length < 14) continue;
                // A non-numeric id throws, and the catch below then aborts the whole load with a
                // wrapped exception.
                int id = Integer.parseInt(p[0]);
                LinkedHashMap<String, String> cols = new LinkedHashMap<>();
                // I, J, K, L, M, N, O, P, Q, R, S
                for (int i = 0; i < 11; i++) cols.put(String.valueOf((char) ('I' + i)), p[3 + i]);
                rows.put(id, new MatrixRow(id, p[1], p[2], cols));
            }
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo cargar la matriz comparativa 101/101.", e);
        }
        return Collections.unmodifiableMap(rows);
    }

    private Map<Integer, EfeRow> loadEfeModel() {
        LinkedHashMap<Integer, EfeRow> rows = new LinkedHashMap<>();
        try (BufferedReader reader = openResource("cashflow_efe.tsv")) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] p = line.split("\\t", -1);
                if (p.length < 4) continue;
                int id = Integer.parseInt(p[0]);
                rows.put(id, new EfeRow(id, p[1], p[2], p[3]));
            }
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo cargar el modelo EFE.", e);
        }
        return Collections.unmodifiableMap(rows);
    }

    private BufferedReader openResource(String name) {
        // A null stream becomes an IllegalStateException. Because it is thrown while the try opens
        // its resource, the loader's catch wraps it again.
        InputStream in = EfeComparisonBuilder.class.getResourceAsStream("/com/pritelor/modules/scvs/v100/" + name);
        if (in == null) throw new IllegalStateException("Recurso no encontrado: " + name);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Skips the leading non-digits and parses the rest: 'X_J12' gives 12 and 'E7' gives 7. A
     * reference with no digits or with trailing letters gives 0.
     */
    private static int parseRowIndex(String cellRef) {
        int i = 0;
        while (i < cellRef.length() && !Character.isDigit(cellRef.charAt(i))) i++;
        try { return Integer.parseInt(cellRef.substring(i)); } catch (Exception e) { return 0; }
    }

    /**
     * Returns the text before the first digit: 'J12' gives 'J' and 'X_J12' gives 'X_J'.
     */
    private static String columnPrefix(String cellRef) {
        int i = 0;
        while (i < cellRef.length() && !Character.isDigit(cellRef.charAt(i))) i++;
        return cellRef.substring(0, i);
    }

    private static double round2(double value) {
        return Math.round(value * 100.0d) / 100.0d;
    }

    private static String formatAmount(double value) {
        return String.format(Locale.US, "%,.2f", value);
    }

    private record MatrixRow(int id, String title, String description, Map<String, String> columns) {}
    private record EfeRow(int id, String code, String name, String formula) {}

    record CashflowLine(String code, String name, double amount) {}
    record ComparisonResult(Map<String, CashflowLine> lines,
                            double initialCash,
                            double finalCash,
                            double statementVariation,
                            double calculatedVariation,
                            String summary) {}

    /**
     * Holds the caches for one comparison: cellCache per matrix ref and efeCache per EFE row. The
     * M: and E: prefixes keep the two kinds apart in inProgress.
     */
    private final class Evaluator {
        final Map<String, Double> cValues;
        final Map<String, Double> pValues;
        final Map<String, Double> cellCache = new HashMap<>();
        final Map<String, Double> efeCache = new HashMap<>();
        // Referencias en evaluación; evita ciclos entre fórmulas
        final Set<String> inProgress = new HashSet<>();

        Evaluator(Map<String, Double> cValues, Map<String, Double> pValues) {
            this.cValues = cValues;
            this.pValues = pValues;
        }

        double cellValue(String ref) {
            String key = ref.toUpperCase(Locale.ROOT);
            if (cellCache.containsKey(key)) return cellCache.get(key);
            // Re-entering a cell that is still being evaluated yields 0 for that inner reference
            // instead of recursing forever. A missing row or column is evaluated as an empty
            // formula.
            if (!inProgress.add("M:" + key)) return 0.0d;
            int id = parseRowIndex(key);
            String col = columnPrefix(key);
            MatrixRow row = matrixRows.get(id);
            double value = FormulaEvaluator.evaluate(row == null ? "" : row.columns.getOrDefault(col, ""), new FormulaEvaluator.FormulaContext() {
                @Override public double cellValue(String ref) { return Evaluator.this.resolveRef(ref); }
                @Override public double rangeSum(String startRef, String endRef) { return Evaluator.this.rangeSum(startRef, endRef, true); }
            });
            inProgress.remove("M:" + key);
            cellCache.put(key, value);
            return value;
        }

        double resolveRef(String ref) {
            String key = ref.toUpperCase(Locale.ROOT);
            // 'C311' reads box 311 of the current form and 'P311' reads it from the previous one.
            // P refs are taken by this test before the I..S matrix test, and any other prefix
            // gives 0.
            if (key.matches("C\\d+")) return cValues.getOrDefault(key.substring(1), 0.0d);
            if (key.matches("P\\d+")) return pValues.getOrDefault(key.substring(1), 0.0d);
            if (key.matches("[I-S]\\d+")) return cellValue(key);
            return 0.0d;
        }

        /**
         * A missing EFE row yields 0. EFE formulas resolve through resolveEfeRef and use
         * non-matrix ranges.
         */
        double efeValue(int id) {
            String key = "E" + id;
            if (efeCache.containsKey(key)) return efeCache.get(key);
            if (!inProgress.add("E:" + key)) return 0.0d;
            EfeRow row = efeRows.get(id);
            double value = row == null ? 0.0d : FormulaEvaluator.evaluate(row.formula, new FormulaEvaluator.FormulaContext() {
                @Override public double cellValue(String ref) { return Evaluator.this.resolveEfeRef(ref); }
                @Override public double rangeSum(String startRef, String endRef) { return Evaluator.this.rangeSum(startRef, endRef, false); }
            });
            inProgress.remove("E:" + key);
            efeCache.put(key, value);
            return value;
        }

        double resolveEfeRef(String ref) {
            String key = ref.toUpperCase(Locale.ROOT);
            // 'X_J12' links to matrix cell J12 and 'E7' to EFE row 7. Anything else, plain C or P
            // boxes included, gives 0.
            if (key.startsWith("X_") && key.substring(2).matches("[I-S]\\d+")) return cellValue(key.substring(2));
            if (key.matches("E\\d+")) return efeValue(parseRowIndex(key));
            return 0.0d;
        }

        /**
         * Strips X_ prefixes, requires both ends to be in one column (otherwise 0), and sums from
         * the lower to the higher row inclusive, so J4:J2 equals J2:J4. Matrix ranges and ranges
         * with an X_ end add cells, e.g. X_J2:X_J4 adds J2, J3 and J4. Plain EFE ranges such as
         * E3:E5 add EFE rows 3 to 5.
         */
        double rangeSum(String startRef, String endRef, boolean matrixMode) {
            String start = startRef.toUpperCase(Locale.ROOT);
            String end = endRef.toUpperCase(Locale.ROOT);
            boolean startLinked = start.startsWith("X_");
            boolean endLinked = end.startsWith("X_");
            String realStart = startLinked ? start.substring(2) : start;
            String realEnd = endLinked ? end.substring(2) : end;
            String column = columnPrefix(realStart);
            if (!column.equals(columnPrefix(realEnd))) return 0.0d;
            int a = parseRowIndex(realStart);
            int b = parseRowIndex(realEnd);
            double sum = 0.0d;
            for (int row = Math.min(a, b); row <= Math.max(a, b); row++) {
                String ref = column + row;
                if (matrixMode || startLinked || endLinked) sum += cellValue(ref);
                else sum += efeValue(row);
            }
            return sum;
        }
    }
}
