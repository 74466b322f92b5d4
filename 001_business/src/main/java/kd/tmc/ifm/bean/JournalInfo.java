/*
 * A plain mutable holder for one journal booking, made of fields with getter and setter pairs and
 * no validation or defaults, so an unset Long, String, Date or BigDecimal stays null and pay stays
 * false until set.
 */
package kd.tmc.ifm.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A request to book one bill into the bank journal (cas_bankjournal), built by
 * JournalBookHelper.createJournalInfo and booked by JournalBookHelper.ifmBookJournal.
 */
public class JournalInfo {

    /**
     * Entity key of the source bill; together with sourceBillId and sourceBillNo it identifies the
     * bill the journal line comes from.
     */
    private String sourceBillType;
    private Long sourceBillId;
    private String sourceBillNo;
    /**
     * The setter stores the Date object it is given, so later changes to that object show through
     * here.
     */
    private Date bizDate;
    /** bd_accountbanks id of the booked account. */
    private Long accountBankId;
    /** bd_currency id. */
    private Long currencyId;
    /**
     * Nothing in this class checks the sign or scale; the direction comes from pay.
     */
    private BigDecimal amount;
    /** True for money paid out of the account, false for money received. */
    private boolean pay;
    /**
     * Held as free text; this class gives it no fixed set of values.
     */
    private String bankCheckFlag;
    /**
     * Counterparty held as text rather than as an id.
     */
    private String oppUnit;
    private String description;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * The getter uses the "is" prefix, and it returns false, which means money received, when
     * setPay was never called.
     */
    public boolean isPay() {
        return pay;
    }

    public void setPay(boolean pay) {
        this.pay = pay;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
