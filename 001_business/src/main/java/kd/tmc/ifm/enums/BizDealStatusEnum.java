package kd.tmc.ifm.enums;

/**
 * Status of a business deal bill (businessstatus): audit sets "B", charge back "D".
 */
public enum BizDealStatusEnum {

    UNDEAL("A", "待处理");

    private final String value;
    private final String name;

    BizDealStatusEnum(String value, String name) {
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
