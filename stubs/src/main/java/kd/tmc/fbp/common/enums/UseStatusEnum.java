// Replacement for the treasury base library: use status codes of settings.
package kd.tmc.fbp.common.enums;

public enum UseStatusEnum {

    STARTED("1");

    private final String value;

    UseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
