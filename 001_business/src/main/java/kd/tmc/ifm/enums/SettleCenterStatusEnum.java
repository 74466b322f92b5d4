package kd.tmc.ifm.enums;

/**
 * Settlement status of a bill handled by the settlement centre (settlestatus).
 */
public enum SettleCenterStatusEnum {

    SUBMIT("submit", "已提交"),
    HIDE("hide", "隐藏");

    private final String value;
    private final String name;

    SettleCenterStatusEnum(String value, String name) {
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
