/*
 * Performs cent-rounded percentage arithmetic on BigDecimal amounts. amount applies a 0–100
 * percentage to a base, and total adds tax to the base and subtracts both retentions. Both round
 * to two decimals HALF_UP through money.
 */
package com.pritelor.modules.analisis.v100;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class RetentionMath {
    private RetentionMath() {}

    public static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal amount(BigDecimal base, BigDecimal percent) {
        // Both bounds are inclusive, so 0 and 100 are accepted.
        if (base == null || percent == null || base.signum() < 0 || percent.signum() < 0 || percent.compareTo(new BigDecimal("100")) > 0) {
            throw new IllegalArgumentException("La base debe ser no negativa y el porcentaje estar entre 0 y 100.");
        }
        // Divides at 8 decimals first, then rounds to cents: 555 × 10.0 / 100 = 55.50000000, which
        // becomes 55.50.
        return money(base.multiply(percent).divide(new BigDecimal("100"), 8, RoundingMode.HALF_UP));
    }

    public static BigDecimal total(BigDecimal base, BigDecimal objectOfTax, BigDecimal incomeRetention, BigDecimal vatRetention) {
        return money(base.add(objectOfTax).subtract(incomeRetention).subtract(vatRetention));
    }
}
