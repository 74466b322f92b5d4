package kd.tmc.ifm.enums;

/**
 * Payment status of a receipt transaction bill (paidstatus of ifm_rectransbill); the codes are those of TransBillPaidStatusEnum.
 */
public enum RecTransPayStatusEnum {

    PAID("paid", "已付款");

    private final String value;
    private final String name;

    RecTransPayStatusEnum(String value, String name) {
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
