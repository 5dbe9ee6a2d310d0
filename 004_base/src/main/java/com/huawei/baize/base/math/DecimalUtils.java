package com.huawei.baize.base.math;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Objects;

/**
 * Decimal Utils.
 *
 */
public final class DecimalUtils {

    private DecimalUtils() {
    }

    /**
     * format decimal.
     * @param number number
     * @param precision decimal sites
     * @param roundingMode round mode
     * @return after round
     */
    public static String formatDecimal(double number, int precision, RoundingMode roundingMode) {
        Objects.requireNonNull(roundingMode, "mode must not be null");
        // Pattern "0" keeps at least one integer digit and adds no grouping. Equal minimum and
        // maximum fraction digits pad, so (2.5, 2) gives "2.50". Symbols follow the default
        // locale, so the separator may be a comma.
        DecimalFormat format = new DecimalFormat("0");
        format.setMaximumFractionDigits(precision);
        format.setMinimumFractionDigits(precision);
        format.setRoundingMode(roundingMode);
        return format.format(number);
    }

    /**
     * formatDecimal.
     * @param number number
     * @param precision precision
     * @return String
     */
    public static String formatDecimal(double number, int precision) {
        return formatDecimal(number, precision, RoundingMode.HALF_UP);
    }
}
