/*
 * Shared fixture for transfer handle bill tests: one currency, one org, a settlement centre and
 * two inner accounts of that centre. bill() builds an unsaved inner transfer of 100 between the
 * two accounts, which a test changes through field/value pairs. run() operates on stored bills by
 * id, while runOn() works on the in-memory objects, so unsaved changes reach the operation. Lookup
 * helpers find details and journals by source id, and assertFails demands that a whole batch fails
 * with the expected messages.
 */
package kd.tmc.ifm.business.transhandle;

import static kd.tmc.ifm.Seed.messages;
import static kd.tmc.ifm.Seed.rec;
import static kd.tmc.ifm.Seed.row;
import static kd.tmc.ifm.Seed.rows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.ifm.Seed;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/** Two inner accounts of one settlement centre and transfer handle bills between them. */
abstract class TransHandleBase {

    /**
     * Status and type codes are read from the enums so that the tests follow their values.
     */
    static final String E = "ifm_transhandlebill";
    static final String PAID = TransBillPaidStatusEnum.PAID.getValue();
    static final String WAITING = TransBillPaidStatusEnum.WAITING.getValue();
    static final String FUND_TRANSFER = TransTypeEnum.INNER_FUND_TRANSFER.getValue();
    static final String AGENT_PAY = TransTypeEnum.INNER_AGENT_PAY.getValue();
    static final String ACCEPTANCE = "ifm_payacceptancebill";

    DynamicObject cny;
    DynamicObject org;
    DynamicObject centre;
    DynamicObject acct1;
    DynamicObject acct2;

    @Before
    public void seed() {
        Seed.reset();
        // Two decimal places of amount precision.
        cny = rec("bd_currency", "number", "CNY", "name", "RMB", "amtprecision", 2);
        org = rec("bos_org", "name", "Org1");
        centre = rec("bd_finorginfo", "name", "Centre", "org", org);
        acct1 = account(cny);
        acct2 = account(cny);
    }

    DynamicObject account(DynamicObject currency) {
        // Each call makes a new bank account and inner account under the same centre, with the
        // currency as a one-row list.
        return rec("bd_accountbanks", "name", "Acc", "bank", centre, "inneracct",
                rec("ifm_inneracct", "finorg", centre), "currency", rows(row("fbasedataid", currency)));
    }

    /** An unsaved, unpaid custodial inner transfer (paid on save) of 100 from acct1 to acct2; kv overrides. */
    DynamicObject bill(Object... kv) {
        // billno "T" plus a fresh id is unique per bill, and sourcebillid takes another fresh id
        // so no two bills share a source.
        DynamicObject b = Seed.obj(E, "billno", "T" + DataStore.nextId(), "transtype", FUND_TRANSFER,
                "payeracctbank", acct1, "payeeacctbank", acct2.getPkValue(), "currency", cny,
                "actpayamt", new BigDecimal("100"), "matchflag", "0", "matchamountpay", BigDecimal.ZERO,
                "paidstatus", WAITING, "scorg", org, "bizdate", new Date(), "sourcebillid", DataStore.nextId(),
                "sourcebillentryid", 0L, "billstatus", "A");
        // Overrides apply after the defaults; the bill is not saved, so it can go to runOn("save")
        // or stored().
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        return b;
    }

    DynamicObject stored(Object... kv) {
        return DataStore.save(bill(kv));
    }

    /** The operation on the stored bills, by id. */
    static OperationResult run(String op, DynamicObject... bills) {
        return Seed.op(op, E, bills);
    }

    /** The operation on the bills as given (new or changed in memory). */
    static OperationResult runOn(String op, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(op, E, bills, OperateOption.create());
    }

    static DynamicObject load(DynamicObject bill) {
        // Uses the bill's own entity name, so it reloads pay bills, acceptance bills or deductions
        // as well as handle bills.
        return Seed.load(bill.getDataEntityType().getName(), bill.getPkValue());
    }

    static List<DynamicObject> details(DynamicObject bill) {
        return bySource("ifm_transdetail", bill);
    }

    static List<DynamicObject> journals(DynamicObject bill) {
        return bySource("cas_bankjournal", bill);
    }

    private static List<DynamicObject> bySource(String entity, DynamicObject bill) {
        // Matches records whose sourcebillid equals the bill's id, so the bill must already be
        // stored.
        return DataStore.records(entity).stream().filter(r -> r.getLong("sourcebillid") == bill.getLong("id"))
                .collect(Collectors.toList());
    }

    static void assertFails(OperationResult r, String... texts) {
        assertFalse(r.isSuccess());
        // No success ids at all means every bill in the batch failed, not just one.
        assertTrue(r.getSuccessPkIds().isEmpty());
        String all = messages(r);
        for (String t : texts) {
            // Each text only needs to appear somewhere in the joined messages.
            assertTrue(all, all.contains(t));
        }
    }
}
