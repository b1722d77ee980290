package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {
    /** Integer digits of an amount column (23 digits, 10 of them decimals). */
    private static final int INTEGER_DIGITS = 13;

    public static BigDecimal getOrZero(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Whether the value does not fit an amount column.
     */
    public static boolean isOutOfRange(BigDecimal value) {
        return value != null && value.precision() - value.scale() > INTEGER_DIGITS;
    }
}
