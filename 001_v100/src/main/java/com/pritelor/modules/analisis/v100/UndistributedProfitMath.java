/*
 * Computes the 2026 undistributed-profits figures: box values 400–406 become a floored base, a
 * tiered rate, an advance payment and three installments. All methods are static and keep no
 * state.
 */
package com.pritelor.modules.analisis.v100;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class UndistributedProfitMath {

    private UndistributedProfitMath() {
    }

    /**
     * Amounts are rounded to cents; rate is a fraction such as 0.0075; filingReference is true
     * only when the unrounded base exceeds 100000.
     */
    public record Result(
        BigDecimal base,
        BigDecimal rate,
        BigDecimal advance,
        BigDecimal quotaOne,
        BigDecimal quotaTwo,
        BigDecimal quotaThree,
        boolean filingReference) {
    }

    public static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    public static Result calculate(BigDecimal[] values) {
        // The array index maps to the box: index 0 is box 400 and index 6 is box 406.
        if (values == null || values.length != 7) {
            throw new IllegalArgumentException("Se requieren los siete casilleros 400–406.");
        }
        for (BigDecimal value : values) {
            if (value == null) {
                throw new IllegalArgumentException("No se permiten casilleros vacíos.");
            }
        }
        // Boxes 400–402 may be negative, while 403–406 are subtracted and must not be.
        for (int index = 3; index <= 6; index++) {
            if (values[index].signum() < 0) {
                throw new IllegalArgumentException("Los casilleros 403–406 se ingresan como deducciones positivas.");
            }
        }
        BigDecimal base = values[0]
            .add(values[1])
            .add(values[2])
            .subtract(values[3])
            .subtract(values[4])
            .subtract(values[5])
            .subtract(values[6])
            .max(BigDecimal.ZERO);
        // The rate and advance use the unrounded base; only the reported base is rounded.
        BigDecimal rate = rateFor(base);
        BigDecimal advance = money(base.multiply(rate));
        // Example: base 200001 gives 0.0075, so the advance is 1500.01, the installments are
        // 500.00 and 500.00, and the third is 500.01, so the three add up exactly.
        BigDecimal quotaOne = advance.divide(new BigDecimal("3"), 2, RoundingMode.HALF_UP);
        BigDecimal quotaTwo = quotaOne;
        BigDecimal quotaThree = advance.subtract(quotaOne).subtract(quotaTwo);
        return new Result(money(base), rate, advance, quotaOne, quotaTwo, quotaThree, base.compareTo(new BigDecimal("100000")) > 0);
    }

    /**
     * Bounds are inclusive on the lower tier: exactly 100000 gives 0, and 100000.01 gives 0.0075.
     */
    public static BigDecimal rateFor(BigDecimal base) {
        if (base.compareTo(new BigDecimal("100000")) <= 0) {
            return BigDecimal.ZERO;
        }
        if (base.compareTo(new BigDecimal("1000000")) <= 0) {
            return new BigDecimal("0.0075");
        }
        if (base.compareTo(new BigDecimal("10000000")) <= 0) {
            return new BigDecimal("0.0125");
        }
        if (base.compareTo(new BigDecimal("100000000")) <= 0) {
            return new BigDecimal("0.0175");
        }
        if (base.compareTo(new BigDecimal("500000000")) <= 0) {
            return new BigDecimal("0.0225");
        }
        return new BigDecimal("0.025");
    }
}
