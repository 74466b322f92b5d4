/*
 * Codes and Chinese labels of the four acceptance states. The enum has no checks or lookup, so
 * callers compare getValue with the stored bizstatus themselves.
 */
package kd.tmc.ifm.enums;

/**
 * Business status of a payable acceptance bill (bizstatus of ifm_payacceptancebill).
 */
public enum PayAcceptBizStatusEnum {

    ACCEPTING("accepting", "受理中"),
    ACCEPTED("accepted", "已受理"),
    PAID("paid", "已付款"),
    REFUSED("refused", "已拒绝");

    private final String value;
    private final String name;

    PayAcceptBizStatusEnum(String value, String name) {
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
