/*
 * Codes and labels of the three deduction bill types.
 */
package kd.tmc.ifm.enums;

/**
 * Types of a settlement-centre deduction bill (deductiontype of ifm_deduction).
 */
public enum DeductionTypeEnum {

    AGENT_DEDUCTION("agent_deduction", "代理扣款"),
    CENTER_AGENT("center_agent", "结算中心代付"),
    CENTER_REFUND("center_refund", "结算中心退款");

    private final String value;
    private final String name;

    DeductionTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Calls equals on the constant's code, so null or an unknown type gives false instead of
     * throwing.
     */
    public static boolean isCenterAgent(String value) {
        return CENTER_AGENT.value.equals(value);
    }
}
