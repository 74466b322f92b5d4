/*
 * Codes and labels of the five payment states of a transfer handle bill; only the paid state has a
 * check, which returns false for null or any other code.
 */
package kd.tmc.ifm.enums;

/**
 * Payment status of a transfer handle bill (paidstatus of ifm_transhandlebill).
 */
public enum TransBillPaidStatusEnum {

    WAITING("waiting", "待付款"),
    PAID("paid", "已付款"),
    REFUSED("refused", "已拒绝"),
    RETURNTICKET("returnticket", "退票"),
    DRAWBACK("drawback", "退款");

    private final String value;
    private final String name;

    TransBillPaidStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isPaid(String value) {
        return PAID.value.equals(value);
    }
}
