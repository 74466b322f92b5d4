/*
 * Holds the one channel code used for bank-enterprise payments, with its label; getValue gives the
 * stored code.
 */
package kd.tmc.ifm.enums;

/**
 * Payment channels (paymentchannel).
 */
public enum PaymentChanEnum {

    BEI("bei", "银企互联");

    private final String value;
    private final String name;

    PaymentChanEnum(String value, String name) {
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
