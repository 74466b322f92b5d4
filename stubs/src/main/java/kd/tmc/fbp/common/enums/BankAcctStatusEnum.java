// Replacement for the treasury base library: bank account status codes.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {

    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
