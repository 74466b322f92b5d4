// Replacement for the treasury base library: codes that pair a bill with its bank transactions.
package kd.tmc.fbp.common.helper;

import java.util.UUID;

public class GenBankcheckCode {

    /** A new code, different on every call. */
    public static String genCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
