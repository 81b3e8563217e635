/*
 * Loads tab-separated catalogs and formula tables from classpath resources beside this class,
 * once, at construction. It then serves them by statement code. Each loader skips the header line,
 * splits rows on tabs and drops rows with too few columns. A missing resource or an unparsable row
 * aborts construction with IllegalStateException. All loaded collections are read-only, so callers
 * share them directly.
 */
package com.pritelor.modules.scvs.v100;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Acceso a catálogos y fórmulas SCVS empaquetados como recursos.
 */
final class CatalogRepository {
    private final List<CatalogEntry> esfCatalog = loadCatalog("catalog_esf.tsv");
    private final List<CatalogEntry> erCatalog = loadCatalog("catalog_er.tsv");
    private final List<CatalogEntry> efeCatalog = loadCatalog("catalog_efe.tsv");
    private final List<CatalogEntry> form101Catalog = loadCatalog("catalog_form101_2026.tsv");
    private final List<EcpEntry> ecpCatalog = loadEcpCatalog("catalog_ecp.tsv");
    private final Map<String, FormulaEntry> esfFormulas = loadFormulas("formulas_esf.tsv");
    private final Map<String, FormulaEntry> erFormulas = loadFormulas("formulas_er.tsv");

    List<CatalogEntry> catalogFor(String statement) {
        // Matching is case-insensitive, and statement must not be null. An unknown code gives an
        // empty list rather than an error.
        return switch (statement.toUpperCase(Locale.ROOT)) {
            case "ESF" -> esfCatalog;
            case "ER" -> erCatalog;
            case "EFE" -> efeCatalog;
            case "F101" -> form101Catalog;
            default -> List.of();
        };
    }

    List<EcpEntry> ecpEntries() { return ecpCatalog; }

    Map<String, FormulaEntry> formulasFor(String statement) {
        // Only ESF and ER have formula tables. Any other statement gives an empty map.
        return statement.equalsIgnoreCase("ESF") ? esfFormulas : statement.equalsIgnoreCase("ER") ? erFormulas : Map.of();
    }

    Optional<CatalogEntry> findEntry(String statement, String code) {
        // Scans linearly and returns the first entry whose code matches exactly, case-sensitively.
        return catalogFor(statement).stream().filter(e -> e.code().equals(code)).findFirst();
    }

    private List<CatalogEntry> loadCatalog(String fileName) {
        var list = new ArrayList<CatalogEntry>();
        try (var reader = openResource(fileName)) {
            // La primera línea es el encabezado.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                var parts = line.split("\\t", -1);
                // Rows with fewer than two columns are skipped, and a missing third column becomes
                // an empty note. The -1 limit keeps empty trailing fields.
                if (parts.length >= 2) list.add(new CatalogEntry(parts[0], parts[1], parts.length > 2 ? parts[2] : ""));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo cargar catálogo SCVS: " + fileName, ex);
        }
        return List.copyOf(list);
    }

    private Map<String, FormulaEntry> loadFormulas(String fileName) {
        var map = new LinkedHashMap<String, FormulaEntry>();
        try (var reader = openResource(fileName)) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                var parts = line.split("\\t", -1);
                if (parts.length >= 3) {
                    // A non-numeric position aborts the whole load. A repeated code replaces the
                    // earlier entry but keeps that entry's place in the insertion order.
                    int position = Integer.parseInt(parts[1]);
                    map.put(parts[0], new FormulaEntry(parts[0], position, parts[2]));
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo cargar fórmulas SCVS: " + fileName, ex);
        }
        return Collections.unmodifiableMap(map);
    }

    private List<EcpEntry> loadEcpCatalog(String fileName) {
        var list = new ArrayList<EcpEntry>();
        try (var reader = openResource(fileName)) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                var parts = line.split("\\t", -1);
                // All four columns are required, and extra columns are ignored.
                if (parts.length >= 4) list.add(new EcpEntry(parts[0], parts[1], parts[2], parts[3]));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo cargar catálogo ECP.", ex);
        }
        return List.copyOf(list);
    }

    private BufferedReader openResource(String fileName) {
        var in = CatalogRepository.class.getResourceAsStream("/com/pritelor/modules/scvs/v100/" + fileName);
        if (in == null) throw new IllegalStateException("Recurso no encontrado: " + fileName);
        // The caller's try-with-resources closes this reader, and with it the underlying stream.
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    record CatalogEntry(String code, String name, String note) {
        String describe() {
            // The note is appended in brackets only when it has non-blank text.
            return code + " · " + name + (note == null || note.isBlank() ? "" : "  [" + note + "]");
        }
    }

    record FormulaEntry(String code, int position, String expression) {}

    record EcpEntry(String code, String name, String category, String section) {
        /**
         * Joins code and name with '|', so two entries with the same code but different names get
         * different keys.
         */
        String key() { return code + "|" + name; }
        String describe() { return code + " / " + name + " · " + category + " · " + section; }
    }
}
