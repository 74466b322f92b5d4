/*
 * Codes and labels of the not-written-off and red-written-off states; getValue gives the code
 * stored in writeoffstatus.
 */
package kd.tmc.ifm.enums;

/**
 * Write-off status of a pre-interest bill (writeoffstatus).
 */
public enum WriteOffStatusEnum {

    NO_WRITEOFF("no_writeoff", "未冲销"),
    RED_WRITEOFF("red_writeoff", "已红冲");

    private final String value;
    private final String name;

    WriteOffStatusEnum(String value, String name) {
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
