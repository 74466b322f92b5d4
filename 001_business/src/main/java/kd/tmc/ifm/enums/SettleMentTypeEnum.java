/*
 * Codes and labels of four settlement type categories, with null-safe checks that compare a stored
 * code: drafts of either kind together, promissory notes, and cheques.
 */
package kd.tmc.ifm.enums;

/**
 * Categories of a settlement type (settlementtype of bd_settlementtype).
 */
public enum SettleMentTypeEnum {

    BANK_DRAFT("bank_draft", "银行承兑汇票"),
    BUSINESS_DRAFT("business_draft", "商业承兑汇票"),
    PROMISSORY("promissory", "本票"),
    CHECK("check", "支票");

    private final String value;
    private final String name;

    SettleMentTypeEnum(String value, String name) {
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
     * A bank or a commercial acceptance draft.
     */
    public static boolean isBankOrBusiness(String value) {
        // Example: business_draft and bank_draft both give true, while check, promissory or null
        // give false.
        return BANK_DRAFT.value.equals(value) || BUSINESS_DRAFT.value.equals(value);
    }

    public static boolean isPromissory(String value) {
        return PROMISSORY.value.equals(value);
    }

    public static boolean isCheck(String value) {
        return CHECK.value.equals(value);
    }
}
