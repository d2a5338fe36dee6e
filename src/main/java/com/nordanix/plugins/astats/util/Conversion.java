/*
 * Converts between dollar amounts and whole cents using BigDecimal.
 */
package com.nordanix.plugins.astats.util;

import java.math.BigDecimal;

public class Conversion
{
    private static final BigDecimal DECIMAL_100 = new BigDecimal(100);

    public static BigDecimal centsToUsd(int cents)
    {
        // Dividing by 100 always has an exact result, e.g. 1999 gives 19.99.
        return new BigDecimal(cents).divide(DECIMAL_100);
    }

    public static int usdToCents(BigDecimal usd)
    {
        return usd.multiply(DECIMAL_100)
            .setScale(0, BigDecimal.ROUND_HALF_UP)
            .intValue();
    }
}
