package kd.tmc.ifm.enums;

/**
 * Source bill types of a transfer handle bill (sourcebilltype); each code is the source entity key.
 */
public enum TransSourceTypeEnum {

    IFM_PAYACCEPTANCEBILL("ifm_payacceptancebill", "内部结算受理单"),
    IFM_DEDUCTION("ifm_deduction", "结算中心扣款单");

    private final String value;
    private final String name;

    TransSourceTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isIfmPayacceptancebill(String value) {
        return IFM_PAYACCEPTANCEBILL.value.equals(value);
    }

    public static boolean isIfmDeduction(String value) {
        return IFM_DEDUCTION.value.equals(value);
    }
}
