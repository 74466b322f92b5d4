/*
 * Codes and labels of the three interest-bill business types, with static checks that each compare
 * a stored code to one constant. Each check returns false for null or any other code, because it
 * calls equals on the constant's value.
 */
package kd.tmc.ifm.enums;

/**
 * Business types of a current-account interest bill (biztype of ifm_currentintbill).
 */
public enum CurrentBizTypeEnum {

    CURRENTINT("currentint", "结息"),
    PREINT("preint", "预提"),
    REVERSEPREINT("reversepreint", "预提冲销");

    private final String value;
    private final String name;

    CurrentBizTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isCurrentInt(String value) {
        return CURRENTINT.value.equals(value);
    }

    public static boolean isPreInt(String value) {
        return PREINT.value.equals(value);
    }

    public static boolean isReversePreInt(String value) {
        return REVERSEPREINT.value.equals(value);
    }
}
