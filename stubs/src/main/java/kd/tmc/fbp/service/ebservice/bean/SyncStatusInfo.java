// Replacement for the treasury base library: what a payment status write-back carries.
package kd.tmc.fbp.service.ebservice.bean;

public class SyncStatusInfo {

    private Long billId;
    private String bankCheckFlag;
    private String payStatus;
    private String message;

    /** The id of the pay bill written back to. */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
