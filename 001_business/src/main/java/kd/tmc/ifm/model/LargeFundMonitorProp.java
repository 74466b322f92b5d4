package kd.tmc.ifm.model;

import java.math.BigDecimal;

/**
 * Constants of the large-fund monitor card.
 */
public class LargeFundMonitorProp {

    /**
     * A debit above this amount is a large transaction.
     */
    public static final BigDecimal MILLION = new BigDecimal(1000000);
}
