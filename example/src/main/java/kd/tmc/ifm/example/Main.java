/*
 * Every record is built with the local rec helper, which saves it straight into DataStore. The
 * save then goes through OperationServiceHelper on the stored receipt ids. Bills, transaction
 * details and bank journals are read back through QueryServiceHelper, with details and journals
 * found by their source bill id. Last, the freeze page is opened through FormHost with
 * InnerAccountFrozenEdit. Each printed line comes from a query or the form model after those
 * calls, so it shows what the store and the page hold at that point.
 */
package kd.tmc.ifm.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.formplugin.accountfrozen.InnerAccountFrozenEdit;

/**
 * Does the host's part: puts a settlement centre, an inner account and two receipt bills in the store, runs the
 * bound save operation of the receipts, then opens the inner account's freeze page, and prints what came back.
 */
public class Main {

    public static void main(String[] args) {
        DynamicObject org = rec("bos_org", "number", "ORG01", "name", "Group company");
        DynamicObject cny = rec("bd_currency", "number", "CNY", "name", "Renminbi", "amtprecision", 2);
        DynamicObject centreType = rec("bd_finorgtype", "number", "SC", "type", "1");
        // Type "1" marks the finance org as a settlement centre, and the setting on the next line
        // registers it with usestatus "1".
        DynamicObject centre = rec("bd_finorginfo", "number", "SC01", "name", "Settlement centre",
                "org", org, "finorgtype", centreType, "enable", true);
        rec("ifm_settcentersetting", "settlecenter", centre, "usestatus", "1", "isbasecurrencyrate", false);
        DynamicObject account = rec("ifm_inneracct", "number", "IA-001", "name", "Member inner account",
                "finorg", centre, "org", org, "acctstatus", InnerAcctStatusEnum.NORMAL.getValue(), "currency_dflt", cny);
        // The bank account's currency field is multi-valued: one row whose fbasedataid is CNY.
        DynamicObjectCollection currencies = new DynamicObjectCollection();
        currencies.addNew().set("fbasedataid", cny);
        // The bank account has the inner account's number and name, links to it through inneracct,
        // and names the centre as its bank. The receipts are booked against this record.
        DynamicObject bank = rec("bd_accountbanks", "number", "IA-001", "name", "Member inner account",
                "inneracct", account, "bank", centre, "currency", currencies);
        DynamicObject rateTable = rec("bd_exratetable", "number", "ERT-01");

        // Both receipts are already stored by rec. Only their pk values go to the operation.
        Object[] ids = {receipt("RT-001", "1200.00", bank, cny, org, rateTable).getPkValue(),
                receipt("RT-002", "800.00", bank, cny, org, rateTable).getPkValue()};
        OperationResult result = OperationServiceHelper.executeOperate("save", "ifm_rectransbill", ids,
                OperateOption.create());
        // The error text is fetched only when the save failed.
        System.out.println("save ifm_rectransbill: success=" + result.isSuccess() + " ids=" + result.getSuccessPkIds()
                + (result.isSuccess() ? "" : " " + OperationServiceHelper.errorText(result)));
        for (DynamicObject bill : QueryServiceHelper.query("ifm_rectransbill", "billno,paidstatus,bankcheckflag",
                new QFilter("id", "in", ids).toArray())) {
            System.out.println("  bill " + bill.getString("billno") + ": paidstatus=" + bill.getString("paidstatus")
                    + " bankcheckflag=" + bill.getString("bankcheckflag"));
        }
        // Details are matched to the receipts by sourcebillid and ordered by billno, so the output
        // order is stable.
        for (DynamicObject detail : QueryServiceHelper.query("ifm_transdetail", "billno,sourcebillno,creditamount",
                new QFilter("sourcebillid", "in", ids).toArray(), "billno")) {
            System.out.println("  transaction detail " + detail.getString("billno") + " of " + detail.getString("sourcebillno")
                    + ": credit " + detail.getBigDecimal("creditamount").toPlainString());
        }
        for (DynamicObject journal : QueryServiceHelper.query("cas_bankjournal", "sourcebillno,amount",
                new QFilter("sourcebillid", "in", ids).toArray(), "sourcebillno")) {
            System.out.println("  journal of " + journal.getString("sourcebillno") + ": "
                    + journal.getBigDecimal("amount").toPlainString());
        }

        // The same three custom parameters that the inner-account list sends when it opens the
        // freeze page.
        BillShowParameter show = new BillShowParameter();
        show.setFormId("ifm_accountfrozen");
        show.setAppId("ifm");
        show.setStatus(OperationStatus.ADDNEW);
        show.setCustomParam("operation", "inner_acc_frozen");
        show.setCustomParam("account", account.getPkValue());
        show.setCustomParam("frozentype", InnerAccountFrozenTypeEnum.ACCOUNT_FROZEN.getValue());
        FormHost form = new FormHost(show, new InnerAccountFrozenEdit()).open();
        IDataModel model = form.getModel();
        System.out.println("open ifm_accountfrozen for " + account.getString("number") + ":");
        System.out.println("  settlecenter=" + name(model.getValue("settlecenter"))
                + " account=" + ((DynamicObject) model.getValue("account")).getString("number")
                + " currency=" + name(model.getValue("currency"))
                + " frozentype=" + model.getValue("frozentype"));
        // Cast straight to BigDecimal, so a null balance would fail here with a
        // NullPointerException.
        System.out.println("  latestaccountblance=" + ((BigDecimal) model.getValue("latestaccountblance")).toPlainString()
                + " account enabled=" + form.isEnabled("account") + " frozentype enabled=" + form.isEnabled("frozentype"));
    }

    private static DynamicObject receipt(String billno, String amount, DynamicObject bank, DynamicObject currency,
            DynamicObject org, DynamicObject rateTable) {
        // Each receipt is a CNY inner fund collection with CNY also as base currency, rate one and
        // quotation "0", so its local amount equals actrecamt.
        return rec("ifm_rectransbill", "billno", billno, "bizdate", new Date(),
                "transtype", TransTypeEnum.INNER_FUND_COLLECTION.getValue(), "bankcheckflag", "",
                "actrecamt", new BigDecimal(amount), "accountbank", bank, "currency", currency, "scorg", org,
                "basecurrency", currency, "exratetable", rateTable, "exrate", BigDecimal.ONE, "quotation", "0",
                "payername", "Member company");
    }

    /**
     * Pairs of field name and value, set in order. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. Returns what
     * DataStore.save returns.
     */
    private static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.save(o);
    }

    private static String name(Object value) {
        // Names DynamicObjects. Any other value is printed as is, with null as "null".
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : String.valueOf(value);
    }
}
