// Replacement for the treasury base library: the enable flag of basedata.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {

    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
