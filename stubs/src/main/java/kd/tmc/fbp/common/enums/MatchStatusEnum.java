// Replacement for the treasury base library: smart-match status codes of bills and details.
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {

    UNSMARTMATCH("0"), SMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
