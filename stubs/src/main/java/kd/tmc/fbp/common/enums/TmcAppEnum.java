// Replacement for the treasury base library: treasury application ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {

    CFM("cfm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
