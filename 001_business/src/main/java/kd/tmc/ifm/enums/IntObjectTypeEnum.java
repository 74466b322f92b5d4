package kd.tmc.ifm.enums;

/**
 * Business types of an external interest object (biztype of ifm_bankacctintobject).
 */
public enum IntObjectTypeEnum {

    BANKACCT("bankacct", "银行账户");

    private final String value;
    private final String name;

    IntObjectTypeEnum(String value, String name) {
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
