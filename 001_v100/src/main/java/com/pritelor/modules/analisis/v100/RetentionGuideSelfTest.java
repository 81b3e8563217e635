/*
 * Standalone check run through main. It verifies the catalog sizes and reproduces one worked
 * retention through the catalog and RetentionMath. Any mismatch throws AssertionError, otherwise a
 * summary line is printed. Throwing explicitly means it fails even when JVM assertions are
 * disabled.
 */
package com.pritelor.modules.analisis.v100;

import java.math.BigDecimal;

public final class RetentionGuideSelfTest {
    public static void main(String[] args) {
        if (RetentionGuideCatalog.CONCEPTS.size() != 21) throw new AssertionError("Catalogo Excel incompleto");
        if (RetentionGuideCatalog.vatRates().size() != 84) throw new AssertionError("Catalogo Excel incompleto");
        RetentionGuideCatalog.Concept arrendamiento = RetentionGuideCatalog.CONCEPTS.stream()
                .filter(c -> c.label().equals("Arrendamiento de inmueble de persona natural"))
                .findFirst().orElseThrow();
        // Traces to 10.0 for the income rate and, via the key ending "|ARRENDAMIENTO_PN", 100.0
        // for VAT.
        BigDecimal irb = RetentionGuideCatalog.incomeRate("Agente de retención", arrendamiento);
        BigDecimal ivab = RetentionGuideCatalog.vatRate("Agente de retención", "Otro proveedor (agente o normal)", arrendamiento);
        // 555 × 10.0 / 100 = 55.50 and 83.25 × 100.0 / 100 = 83.25, so 638.25 − 55.50 − 83.25 =
        // 499.50.
        BigDecimal retRenta = RetentionMath.amount(new BigDecimal("555"), irb);
        BigDecimal retIva = RetentionMath.amount(new BigDecimal("83.25"), ivab);
        BigDecimal neto = RetentionMath.money(new BigDecimal("638.25").subtract(retRenta).subtract(retIva));
        // compareTo ignores scale, so 55.50 matches even if the scales differ.
        if (retRenta.compareTo(new BigDecimal("55.50")) != 0 || retIva.compareTo(new BigDecimal("83.25")) != 0 || neto.compareTo(new BigDecimal("499.50")) != 0) {
            throw new AssertionError("Diferencia frente al ejemplo del Excel");
        }
        System.out.println("OK: 21 conceptos, 84 reglas IVA, ejemplo Excel neto 499.50");
    }
}
