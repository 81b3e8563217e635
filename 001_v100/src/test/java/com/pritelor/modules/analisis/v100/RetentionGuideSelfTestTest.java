/*
 * Runs the self-test entry point with standard output captured as UTF-8 and checks its single
 * summary line. The original stream is put back in finally, even when main throws.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RetentionGuideSelfTestTest {
    @Test
    void mainPrintsItsOkLine() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            RetentionGuideSelfTest.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertEquals("OK: 21 conceptos, 84 reglas IVA, ejemplo Excel neto 499.50", out.toString(StandardCharsets.UTF_8).trim());
    }
}
