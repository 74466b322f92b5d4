package kd.tmc.ifm.enums;

/**
 * Entity keys of the cash-management bills of another application.
 */
public enum EntityEnum {

    CAS_RECBILL("cas_recbill", "收款单"),
    CAS_PAYBILL("cas_paybill", "付款单");

    private final String value;
    private final String name;

    EntityEnum(String value, String name) {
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
