package kd.tmc.ifm.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Bank fees of transfer and acceptance bills, from the fee base data (ifm_feestandard rows: account, settletype,
 * iscrosspay, singlestream, feepayer, fee, feecurrency; an empty settletype, singlestream or feepayer fits any bill).
 */
public class TransBillBusHelper {

    /**
     * Sets fee and feecurrency (the standard's currency, else the bill's) from the best fitting fee standard of the
     * paying bank account (agentpayeraccount, else payeracctbank, else bankaccount), and feeactbank to that account
     * when the bill has none. A bill no standard fits keeps its fee fields.
     */
    public static void setTransFee(DynamicObject bill) {
        DynamicObject account = firstAccount(bill, "agentpayeraccount", "payeracctbank", "bankaccount");
        if (account == null) {
            return;
        }
        DynamicObject standard = null;
        int bestScore = -1;
        for (DynamicObject row : QueryServiceHelper.query("ifm_feestandard",
                "settletype,iscrosspay,singlestream,feepayer,fee,feecurrency",
                new QFilter("account", "=", account.getPkValue()).toArray())) {
            if (row.getBoolean("iscrosspay") != bill.getBoolean("iscrosspay")) {
                continue;
            }
            int score = fit(row.getLong("settletype"), bill.getLong("settletype"), 4)
                    + fit(row.getString("singlestream"), bill.getString("singlestream"), 2)
                    + fit(row.getString("feepayer"), bill.getString("feepayer"), 1);
            if (score > bestScore) {
                standard = row;
                bestScore = score;
            }
        }
        if (standard == null) {
            return;
        }
        bill.set("fee", standard.getBigDecimal("fee"));
        long feeCurrencyId = standard.getLong("feecurrency");
        if (feeCurrencyId != 0L) {
            DynamicObject feeCurrency = BusinessDataServiceHelper.loadSingleFromCache(feeCurrencyId, "bd_currency");
            bill.set("feecurrency", feeCurrency != null ? feeCurrency : feeCurrencyId);
        } else if (bill.get("currency") != null) {
            bill.set("feecurrency", bill.get("currency"));
        }
        if (EmptyUtil.isEmpty(bill.getLong("feeactbank"))) {
            bill.set("feeactbank", account);
        }
    }

    /**
     * Score of one criterion: 0 when the standard leaves it open, the weight when it equals the bill's value, -100
     * (no fit) otherwise.
     */
    private static int fit(Object standardValue, Object billValue, int weight) {
        if (EmptyUtil.isEmpty(standardValue)) {
            return 0;
        }
        return String.valueOf(standardValue).equals(String.valueOf(billValue)) ? weight : -100;
    }

    private static DynamicObject firstAccount(DynamicObject bill, String... props) {
        for (String prop : props) {
            long accountId = bill.getLong(prop);
            if (accountId != 0L) {
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountbanks");
                if (account != null) {
                    return account;
                }
            }
        }
        return null;
    }
}
