package kd.tmc.ifm.enums;

/**
 * Pre-interest ways a settlement centre can be set up with.
 */
public enum PreIntWayEnum {

    CEBTF("cebtf", "差额补提法");

    private final String value;
    private final String name;

    PreIntWayEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
