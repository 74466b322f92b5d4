/*
 * Holds one account class code with its Chinese label; getValue gives the code stored in
 * acctclassify and getName gives the label.
 */
package kd.tmc.ifm.enums;

/**
 * Classes of a bank account (bd_accountbanks.acctclassify).
 */
public enum AcctClassifyEnum {

    INNER_ACCOUNT("inner_account", "内部账户");

    private final String value;
    private final String name;

    AcctClassifyEnum(String value, String name) {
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
