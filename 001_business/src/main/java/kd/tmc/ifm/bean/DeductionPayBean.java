package kd.tmc.ifm.bean;

/**
 * One paid row of a deduction bill: the ifm_deduction id and the id of its entryentity row.
 */
public class DeductionPayBean {

    private Long billId;
    private Long entryRowId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryRowId() {
        return entryRowId;
    }

    public void setEntryRowId(Long entryRowId) {
        this.entryRowId = entryRowId;
    }
}
