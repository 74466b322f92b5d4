package kd.tmc.ifm.enums;

/**
 * Direction in which the rate of a product floats from its reference rate (floatdirection).
 */
public enum FloatDirectionEnum {

    UP("up", "上浮");

    private final String value;
    private final String name;

    FloatDirectionEnum(String value, String name) {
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
