// Replacement for the treasury base library: receipt-recorded type codes of transaction details.
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {

    ACCOUNTED("1");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAccounted(String value) {
        return ACCOUNTED.value.equals(value);
    }
}
