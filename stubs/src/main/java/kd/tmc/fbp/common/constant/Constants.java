// Replacement for the treasury base library: shared constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    /** The largest amount a bill may carry (13 integer digits, 2 decimals). */
    public static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.99");
}
