/*
 * Codes and labels of the four freeze bill types, with a lookup by code and checks that group the
 * codes into account freeze, account thaw, and the two amount types together.
 */
package kd.tmc.ifm.enums;

/**
 * Types of an inner-account freeze bill (frozentype of ifm_accountfrozen).
 */
public enum InnerAccountFrozenTypeEnum {

    ACCOUNT_FROZEN("account_frozen", "账户冻结"),
    ACCOUNT_THAW("account_thaw", "账户解冻"),
    AMOUNT_FROZEN("amount_frozen", "金额冻结"),
    AMOUNT_THAW("amount_thaw", "金额解冻");

    private final String value;
    private final String name;

    InnerAccountFrozenTypeEnum(String value, String name) {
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
     * The type with this code, or null.
     */
    public static InnerAccountFrozenTypeEnum getByValue(String value) {
        // Scans the four constants in order; null or an unmatched code falls through to null, so
        // callers must check the result before use.
        for (InnerAccountFrozenTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isAccountFrozen(String value) {
        return ACCOUNT_FROZEN.value.equals(value);
    }

    public static boolean isAccountThaw(String value) {
        return ACCOUNT_THAW.value.equals(value);
    }

    /**
     * True for both amount freeze and amount thaw. Example: amount_thaw gives true, account_thaw
     * gives false.
     */
    public static boolean isAmountType(String value) {
        return AMOUNT_FROZEN.value.equals(value) || AMOUNT_THAW.value.equals(value);
    }
}
