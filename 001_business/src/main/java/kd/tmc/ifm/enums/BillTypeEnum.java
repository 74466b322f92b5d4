package kd.tmc.ifm.enums;

/**
 * Business types of the batch interest bills (biztype of cfm_intbill_batch_loan / cfm_intbill_batch_pre).
 */
public enum BillTypeEnum {

    LOAN("loan", "付息"),
    PREINT("preint", "预提");

    private final String value;
    private final String name;

    BillTypeEnum(String value, String name) {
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
