package kd.tmc.ifm.enums;

/**
 * Operation types of a pre-interest batch (operatetype); the normal one is "preint".
 */
public enum PreIntOperateTypeEnum {

    REVERSEINT("reverseint", "冲销");

    private final String value;
    private final String name;

    PreIntOperateTypeEnum(String value, String name) {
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
