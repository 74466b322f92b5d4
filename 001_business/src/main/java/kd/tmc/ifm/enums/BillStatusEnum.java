package kd.tmc.ifm.enums;

/**
 * Bill status codes (billstatus), the same codes the platform writes on save, submit and audit.
 */
public enum BillStatusEnum {

    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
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
