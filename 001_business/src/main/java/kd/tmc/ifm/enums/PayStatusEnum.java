/*
 * Codes and labels of the three payment states of a deduction row; callers compare getValue with
 * the stored paystatus, as the enum has no checks.
 */
package kd.tmc.ifm.enums;

/**
 * Payment status of a deduction row (entryentity.paystatus of ifm_deduction).
 */
public enum PayStatusEnum {

    WAIT("wait", "待付款"),
    PAID("paid", "已付款"),
    FAILED("failed", "付款失败");

    private final String value;
    private final String name;

    PayStatusEnum(String value, String name) {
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
