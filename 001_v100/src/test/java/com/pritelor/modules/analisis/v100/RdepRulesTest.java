/*
 * Checks the repository's validation messages and its saving of manual drafts, without any view.
 * Before each test the data directory property is pointed at a fresh temporary folder, and the
 * repository is constructed after that. The row helper fills every amount except gross with zero.
 * Issues are compared as "severity identifier message" strings, in the order the repository
 * returns them.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RdepRulesTest {
    @TempDir Path dataDir;
    RdepAnnexRepository store;

    @BeforeEach
    void openStore() { System.setProperty("taxengine.data.dir", dataDir.toString()); store = new RdepAnnexRepository(); }

    static RdepAnnexRepository.RdepEmployeeRow row(String id, String name, int months, double gross) {
        return new RdepAnnexRepository.RdepEmployeeRow(id, name, months, gross, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
    }

    static List<String> issues(List<RdepAnnexRepository.ValidationIssue> issues) {
        return issues.stream().map(i -> i.severity() + " " + i.identifier() + " " + i.message()).toList();
    }

    @Test
    void payrollRowsNeedAYearOfRolesAndDistinctWellFormedIdentifications() {
        // An empty list gives a single error with a blank identifier, which is why two spaces
        // appear in the expected string.
        assertEquals(List.of("ERROR  No existen trabajadores para el año/empresa seleccionados."), issues(store.validateRdepRows(List.of())));
        // Issues follow the rows in list order. The first Ana row warns about five months. The
        // second Ana row is a duplicate and has a negative gross. The nine-digit identification
        // only warns.
        assertEquals(List.of(
                "ADVERTENCIA 0912345678 Tiene 5 mes(es) con rol guardado; revise fecha de ingreso/salida o períodos faltantes.",
                "ERROR 0912345678 Identificación duplicada en la matriz RDEP.",
                "ERROR 0912345678 Existen valores negativos en la consolidación; revise roles y complementarios.",
                "ADVERTENCIA 123456789 La identificación numérica no tiene 10 ni 13 dígitos; confirme tipo/documento."),
                issues(store.validateRdepRows(List.of(row("0912345678", "Ana", 5, 10), row("0912345678", "Ana", 12, -1), row("123456789", "Luis", 12, 0)))));
    }

    @Test
    void manualRowsRefuseMonthsOutOfRangeAndMissingNames() {
        // A blank name and 13 months each give an error. A thirteen-digit identification with a
        // name and 12 months gives a single OK line.
        assertEquals(List.of("ERROR 0912345678 Falta nombre del trabajador.", "ERROR 0912345678 Meses deben estar entre 0 y 12."),
                issues(store.validateManualRows(List.of(row("0912345678", " ", 13, 0)))));
        assertEquals(List.of("OK  Validación básica de matriz manual satisfactoria."), issues(store.validateManualRows(List.of(row("0912345678001", "Ana", 12, 0)))));
    }

    @Test
    void aDraftWithARepeatedIdentificationIsRolledBackLeavingTheSavedOne() {
        store.saveManualRows("C1", 2026, List.of(row("0912345678", "Ana", 12, 100)));
        // The padded identification counts as the same as the unpadded one. The save fails with
        // IllegalStateException, and the draft saved earlier for the same company and year
        // remains.
        assertThrows(IllegalStateException.class, () -> store.saveManualRows("C1", 2026, List.of(row("0923456789", "Luis", 1, 1), row(" 0923456789 ", "Otro", 1, 1))));
        assertEquals(List.of(row("0912345678", "Ana", 12, 100)), store.loadManualRows("C1", 2026));
    }
}
