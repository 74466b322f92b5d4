package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.DeductionPayBean;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;

/**
 * Checks and write-backs of transfer handle bills (ifm_transhandlebill) and related bills.
 */
public class TransBillHelper {

    private static final String TRANS_DETAIL = "ifm_transdetail";
    private static final String SETTLE_CENTER_SETTING = "ifm_settcentersetting";
    private static final String EXCHANGE_RATE = "bd_exrate";

    /**
     * A passive payment: the payment identification (paymentidentify) is of type "1".
     */
    public static boolean isTranPassivePay(DynamicObject transBill) {
        DynamicObject paymentIdentify = transBill.getDynamicObject("paymentidentify");
        return paymentIdentify != null && "1".equals(paymentIdentify.getString("type"));
    }

    /**
     * Marks the source acceptance bill (ifm_payacceptancebill with id sourcebillid) paid and returns it.
     */
    public static DynamicObject syncAcceptanceBill(DynamicObject transBill) {
        DynamicObject acceptBill = BusinessDataServiceHelper.loadSingle(transBill.getLong("sourcebillid"),
                TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue());
        if (acceptBill == null) {
            throw new KDBizException(ResManager.loadKDString("资金转账单%s的来源受理单不存在。", "TransBillHelper_0",
                    "tmc-ifm-business", transBill.getString("billno")));
        }
        acceptBill.set("bizstatus", PayAcceptBizStatusEnum.PAID.getValue());
        acceptBill.set("paydate", transBill.getDate("paydate"));
        SaveServiceHelper.save(new DynamicObject[]{acceptBill});
        return acceptBill;
    }

    /**
     * For a bill pushed from a deduction bill, marks the deduction row it pays (sourcebillentryid) paid.
     */
    public static void writeDeDuctionPayAccStatus(DynamicObject transBill) {
        if (!TransSourceTypeEnum.isIfmDeduction(transBill.getString("sourcebilltype"))) {
            return;
        }
        DeductionPayBean bean = new DeductionPayBean();
        bean.setBillId(transBill.getLong("sourcebillid"));
        bean.setEntryRowId(transBill.getLong("sourcebillentryid"));
        DeductionPayHelper.payConfirm(Collections.singletonList(bean));
    }

    /**
     * The check flag written back to the cash-management pay bill: the bill's flag or, when it has none (draft
     * settlements), its settlement number; the suffix is appended.
     */
    public static String getBankCheckFlagToCas(DynamicObject transBill, String bankCheckFlag, String suffix) {
        String code = EmptyUtil.isNoEmpty(bankCheckFlag) ? bankCheckFlag : transBill.getString("settletnumber");
        if (code == null) {
            code = "";
        }
        return suffix == null ? code : code + suffix;
    }

    /**
     * Empty when the actual pay amount is not negative and has no more decimals than the currency allows
     * (amtprecision); otherwise the reason.
     */
    public static String checkCurrencyAmt(DynamicObject bill) {
        BigDecimal amount = bill.getBigDecimal("actpayamt");
        if (amount.signum() < 0) {
            return ResManager.loadKDString("实付金额不能小于0。", "TransBillHelper_1", "tmc-ifm-business");
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null && currency.get("amtprecision") != null) {
            int precision = currency.getInt("amtprecision");
            if (amount.stripTrailingZeros().scale() > precision) {
                return ResManager.loadKDString("实付金额的小数位数超过币种%1$s的金额精度%2$s。", "TransBillHelper_2",
                        "tmc-ifm-business", currency.getString("name"), precision);
            }
        }
        return "";
    }

    /**
     * Empty when every transaction detail the deduction rows refer to (entryentity.transdetail) still exists and the
     * rows referring to it deduct no more than its amount; otherwise the reason.
     */
    public static String checkTranDetailToDeduction(DynamicObject deduction) {
        Map<Long, BigDecimal> deductAmounts = new LinkedHashMap<>();
        for (DynamicObject row : deduction.getDynamicObjectCollection("entryentity")) {
            long detailId = row.getLong("transdetail");
            if (detailId != 0L) {
                deductAmounts.merge(detailId, row.getBigDecimal("payamount"), BigDecimal::add);
            }
        }
        for (Map.Entry<Long, BigDecimal> entry : deductAmounts.entrySet()) {
            DynamicObject detail = QueryServiceHelper.queryOne(TRANS_DETAIL, "billno,debitamount,creditamount",
                    new QFilter("id", "=", entry.getKey()).toArray());
            if (detail == null) {
                return ResManager.loadKDString("扣款明细引用的交易明细已不存在，请重新选择。", "TransBillHelper_3",
                        "tmc-ifm-business");
            }
            BigDecimal detailAmount = detail.getBigDecimal("debitamount").add(detail.getBigDecimal("creditamount"));
            if (entry.getValue().compareTo(detailAmount) > 0) {
                return ResManager.loadKDString("交易明细%s的扣款金额超过交易金额。", "TransBillHelper_4",
                        "tmc-ifm-business", detail.getString("billno"));
            }
        }
        return "";
    }

    /**
     * Whether the company holds a bank account classified as an inner account, i.e. its account at the settlement
     * centre is booked by the finance centre.
     */
    public static boolean isBookIfm(long companyId) {
        return QueryServiceHelper.exists("bd_accountbanks", new QFilter("company", "=", companyId)
                .and("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue()).toArray());
    }

    /**
     * Whether the company holds an inner account (ifm_inneracct of the company or org).
     */
    public static boolean isBookInner(long companyId) {
        return QueryServiceHelper.exists("ifm_inneracct",
                new QFilter("company", "=", companyId).or("org", "=", companyId).toArray());
    }

    /**
     * The settlement-centre parameter isbasecurrencyrate of the centre whose org (or finance org) is the given one.
     */
    public static boolean isBaseCurrencyRate(Long orgId) {
        DynamicObject setting = QueryServiceHelper.queryOne(SETTLE_CENTER_SETTING, "isbasecurrencyrate",
                new QFilter("settlecenter.org", "=", orgId).or("settlecenter", "=", orgId).toArray());
        return setting != null && setting.getBoolean("isbasecurrencyrate");
    }

    /**
     * The latest rate of the exchange-rate table (bd_exrate rows: exratetable, orgcur, cur, excval, quotetype "1" for
     * indirect, effectdate) from the currency to the base currency in effect at the date: "exchangeRate" and
     * "quoteType" (true = indirect). A rate stored for the opposite pair is read with the opposite quote type. Empty
     * when there is no rate.
     */
    public static Map<String, Object> getExchangeRateMap(DynamicObject currency, DynamicObject baseCurrency,
                                                         DynamicObject exRateTable, Date bizDate) {
        Map<String, Object> rateMap = new HashMap<>(2);
        if (currency == null || baseCurrency == null || exRateTable == null) {
            return rateMap;
        }
        Date date = DateUtils.getDataFormat(bizDate != null ? bizDate : DateUtils.getCurrentDate(), false);
        DynamicObject rate = findRate(exRateTable, currency, baseCurrency, date);
        boolean reversed = rate == null;
        if (reversed) {
            rate = findRate(exRateTable, baseCurrency, currency, date);
        }
        if (rate != null) {
            rateMap.put("exchangeRate", rate.getBigDecimal("excval"));
            rateMap.put("quoteType", "1".equals(rate.getString("quotetype")) != reversed);
        }
        return rateMap;
    }

    private static DynamicObject findRate(DynamicObject exRateTable, DynamicObject from, DynamicObject to, Date date) {
        DynamicObjectCollection rates = QueryServiceHelper.query(EXCHANGE_RATE, "excval,quotetype,effectdate",
                new QFilter("exratetable", "=", exRateTable.getPkValue()).and("orgcur", "=", from.getPkValue())
                        .and("cur", "=", to.getPkValue()).and("effectdate", "<=", date).toArray(),
                "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0);
    }
}
