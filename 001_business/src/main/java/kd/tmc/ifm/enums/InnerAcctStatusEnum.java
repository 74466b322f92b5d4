/*
 * Codes and labels of the normal and frozen account states, with one check per state; a code that
 * is neither, null included, makes both checks false.
 */
package kd.tmc.ifm.enums;

/**
 * Status of an inner account (acctstatus of ifm_inneracct).
 */
public enum InnerAcctStatusEnum {

    NORMAL("normal", "正常"),
    FROZEN("frozen", "冻结");

    private final String value;
    private final String name;

    InnerAcctStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isNormal(String value) {
        return NORMAL.value.equals(value);
    }

    public static boolean isFrozen(String value) {
        return FROZEN.value.equals(value);
    }
}
