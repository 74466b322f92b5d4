/*
 * Codes and labels of the seven application types of a business deal bill, each paired with a
 * check that compares a stored applitype to that constant's code.
 */
package kd.tmc.ifm.enums;

/**
 * Application types of a business deal bill (applitype); each code is the constant name.
 */
public enum InnerLoanAppliTypeEnum {

    fin_apply("fin_apply", "融资申请"),
    extend_apply("extend_apply", "展期申请"),
    loan_apply("loan_apply", "提款申请"),
    repay_apply("repay_apply", "还款申请"),
    int_apply("int_apply", "付息申请"),
    contract_change_apply("contract_change_apply", "合同变更申请"),
    loan_change_apply("loan_change_apply", "提款变更申请");

    private final String value;
    private final String name;

    InnerLoanAppliTypeEnum(String value, String name) {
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
     * Each check calls equals on the constant's code, so null or an unknown type returns false
     * rather than throwing.
     */
    public static boolean isFinApply(String value) {
        return fin_apply.value.equals(value);
    }

    public static boolean isExtendApply(String value) {
        return extend_apply.value.equals(value);
    }

    public static boolean isLoanApply(String value) {
        return loan_apply.value.equals(value);
    }

    public static boolean isRepayApply(String value) {
        return repay_apply.value.equals(value);
    }

    public static boolean isIntApply(String value) {
        return int_apply.value.equals(value);
    }

    /**
     * contract_change_apply and loan_change_apply are distinct codes, so each change check matches
     * only its own type and never the other.
     */
    public static boolean isContractChangeApply(String value) {
        return contract_change_apply.value.equals(value);
    }

    public static boolean isLoanChangeApply(String value) {
        return loan_change_apply.value.equals(value);
    }
}
