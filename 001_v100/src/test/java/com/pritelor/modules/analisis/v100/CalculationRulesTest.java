/*
 * Unit checks of the retention and undistributed-profit arithmetic, with no user interface
 * involved. The tests cover rate lookup by buyer, supplier and concept, rounding of amounts to
 * cents, range checks on inputs, and the profit base, tier rate and advance. Each test calls
 * static methods directly. The only shared state is the two concept constants, taken by position
 * from the catalog list.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CalculationRulesTest {
    static final RetentionGuideCatalog.Concept GOODS = RetentionGuideCatalog.CONCEPTS.get(0);
    /**
     * Both concepts are taken by index, so reordering the catalog list changes which concepts
     * these tests exercise.
     */
    static final RetentionGuideCatalog.Concept SETTLEMENT = RetentionGuideCatalog.CONCEPTS.get(19);

    static BigDecimal[] boxes(String... values) { return Arrays.stream(values).map(BigDecimal::new).toArray(BigDecimal[]::new); }

    @Test
    void retentionRatesDependOnBuyerSupplierAndReview() {
        // A buyer that is not a withholding agent gets zero for the first concept but 3.0 for the
        // other. Any "No sé / revisar" choice yields null instead of a rate.
        assertEquals(0, RetentionGuideCatalog.incomeRate("No agente de retención", GOODS).signum());
        assertEquals(new BigDecimal("3.0"), RetentionGuideCatalog.incomeRate("No agente de retención", SETTLEMENT));
        assertNull(RetentionGuideCatalog.incomeRate("No sé / revisar", GOODS));
        assertNull(RetentionGuideCatalog.vatRate("Agente de retención", "No sé / revisar", GOODS));
        assertEquals(0, RetentionGuideCatalog.vatRate("Contribuyente especial", "Proveedor con excepción de retención IVA", SETTLEMENT).signum());
    }

    @Test
    void retentionAmountsRoundHalfUpAndRefuseOutOfRangeInputs() {
        // 0.50 at a rate of 1.0 is 0.005, and half-up rounding to cents turns that into 0.01. A
        // rate above 100 or a negative base is refused with IllegalArgumentException.
        assertEquals(new BigDecimal("0.01"), RetentionMath.amount(new BigDecimal("0.50"), new BigDecimal("1.0")));
        assertEquals(new BigDecimal("100.00"), RetentionMath.amount(new BigDecimal("100"), new BigDecimal("100")));
        assertThrows(IllegalArgumentException.class, () -> RetentionMath.amount(new BigDecimal("100"), new BigDecimal("100.01")));
        assertThrows(IllegalArgumentException.class, () -> RetentionMath.amount(new BigDecimal("-1"), BigDecimal.ONE));
        // The expected 109.50 is 100 + 15 − 1 − 4.5.
        assertEquals(new BigDecimal("109.50"), RetentionMath.total(new BigDecimal("100"), new BigDecimal("15"), new BigDecimal("1"), new BigDecimal("4.5")));
    }

    @Test
    void undistributedProfitsUseTheTierOfTheWholeBaseFlooredAtZero() {
        // A whole base of 100000 falls in a tier whose advance is zero.
        assertEquals(0, UndistributedProfitMath.calculate(boxes("100000", "0", "0", "0", "0", "0", "0")).advance().signum());
        UndistributedProfitMath.Result loss = UndistributedProfitMath.calculate(boxes("-5", "10", "0", "100", "0", "0", "0"));
        // These values give a base that is reported as 0.00 at scale two, not as a negative
        // amount.
        assertEquals(new BigDecimal("0.00"), loss.base());
        assertEquals(new BigDecimal("0.0125"), UndistributedProfitMath.rateFor(new BigDecimal("1000000.01")));
        assertEquals(new BigDecimal("0.025"), UndistributedProfitMath.rateFor(new BigDecimal("500000000.01")));
        // Two values, instead of the seven that every other call here passes, are refused.
        assertThrows(IllegalArgumentException.class, () -> UndistributedProfitMath.calculate(boxes("1", "2")));
    }
}
