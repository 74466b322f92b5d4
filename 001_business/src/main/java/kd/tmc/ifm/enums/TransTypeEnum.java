package kd.tmc.ifm.enums;

/**
 * Transaction types of the transfer handle, receipt and acceptance bills (transtype).
 */
public enum TransTypeEnum {

    INNER_AGENT_PAY("inner_agent_pay", "内部代付"),
    INNER_TRANSFER("inner_transfer", "内部转账"),
    INNER_FUND_TRANSFER("inner_fund_transfer", "托管内部转账"),
    INNER_FUND_COLLECTION("inner_fund_collection", "内部收款"),
    INNER_DEDUCTION("inner_deduction", "内部扣款"),
    LINKAGE_PAY("linkage_pay", "联动支付"),
    LOAN_RELEASE("loan_release", "贷款发放");

    private final String value;
    private final String name;

    TransTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isAgentPay(String value) {
        return INNER_AGENT_PAY.value.equals(value);
    }

    public static boolean isLinkagePAY(String value) {
        return LINKAGE_PAY.value.equals(value);
    }

    public static boolean isInnerTransfer(String value) {
        return INNER_TRANSFER.value.equals(value);
    }

    public static boolean isInnerFundTransfer(String value) {
        return INNER_FUND_TRANSFER.value.equals(value);
    }

    /**
     * Paid inside the settlement centre, so payment is also cancelled there.
     */
    public static boolean isInnerPayType(String value) {
        return INNER_AGENT_PAY.value.equals(value) || INNER_TRANSFER.value.equals(value)
                || INNER_DEDUCTION.value.equals(value) || LINKAGE_PAY.value.equals(value);
    }

    /**
     * Marked paid when the bill is saved. An inner transfer is not: it is paid by commitifm.
     */
    public static boolean isAutoPayType(String value) {
        return INNER_FUND_TRANSFER.value.equals(value) || LOAN_RELEASE.value.equals(value);
    }

    /**
     * A loan release, whose transaction details are on the receipt side.
     */
    public static boolean isRelease(String value) {
        return LOAN_RELEASE.value.equals(value);
    }
}
