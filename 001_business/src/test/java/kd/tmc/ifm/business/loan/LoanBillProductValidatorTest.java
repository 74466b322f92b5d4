/*
 * Tests the unaudit checks of the loan bill and the duplicate-name check on saving a loan product.
 * loan() saves an audited loan bill and can link it to one downstream record through a BOTP
 * relation; product() builds an unsaved product. The shared msg() helper is also used by
 * AccountFrozenValidatorTest.
 */
package kd.tmc.ifm.business.loan;

import static kd.tmc.ifm.Seed.*;
import static org.junit.Assert.*;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.ifm.Seed;

public class LoanBillProductValidatorTest {

    private static final String LOAN = "ifm_loanbill";
    private static final String PRODUCT = "ifm_ldproduct";

    @Before
    public void setUp() {
        Seed.reset();
    }

    /**
     * Keeps only the info entries whose pk equals the bill's pk and joins their messages with ";".
     * A bill with no message gives the empty string.
     */
    static String msg(OperationResult res, DynamicObject bill) {
        return res.getAllErrorOrValidateInfo().stream().filter(i -> bill.getPkValue().equals(i.getPkValue()))
                .map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
    }

    private static DynamicObject loan(String billNo, String creditorType, String targetEntity) {
        DynamicObject loan = rec(LOAN, "billno", billNo, "billstatus", "C", "creditortype", creditorType);
        if (targetEntity != null) {
            // The target's billno is the entity key plus "-1", which is the text the
            // downstream-bill messages quote, e.g. [cas_recbill-1].
            DynamicObject target = rec(targetEntity, "billno", targetEntity + "-1");
            // The relation is recorded with source entity cfm_loanbill, not the ifm_loanbill key
            // the bill is saved under.
            BFTrackerServiceHelper.saveRelation("cfm_loanbill", loan.getLong("id"), targetEntity, target.getLong("id"));
        }
        return loan;
    }

    private static DynamicObject product(String name, String enable) {
        return obj(PRODUCT, "name", new LocaleString(name), "enable", enable);
    }

    @Test
    public void loanBillUnauditPassesSettleCentreLoansAndOtherTargets() {
        // A cas_paybill downstream does not block L1, whose creditortype is settlecenter, while
        // the same target blocks L3, which has no creditortype, in the next test.
        DynamicObject l1 = loan("L1", "settlecenter", "cas_paybill");
        DynamicObject l2 = loan("L2", "bank", "cfm_interestbill");
        OperationResult res = op("unaudit", LOAN, l1, l2);
        assertEquals(messages(res), 2, res.getSuccessPkIds().size());
        assertEquals("A", load(LOAN, l2.getPkValue()).getString("billstatus"));
    }

    @Test
    public void loanBillUnauditRefusesDealCentreLoansAndLoansWithCashBills() {
        // A settlecenter loan without any downstream bill, refused as generated by loan business
        // acceptance; it differs from L1 only in its billno and in having no target.
        DynamicObject fromDeal = loan("D-1", "settlecenter", null);
        DynamicObject withRec = loan("L2", "bank", "cas_recbill");
        DynamicObject withPay = loan("L3", null, "cas_paybill");
        OperationResult res = op("unaudit", LOAN, fromDeal, withRec, withPay);
        assertTrue(res.getSuccessPkIds().isEmpty());
        assertEquals("由贷款业务受理生成的放款单，不允许反审核。", msg(res, fromDeal));
        assertEquals("操作失败，已存在下游单据。收款单单据[cas_recbill-1]；", msg(res, withRec));
        assertEquals("操作失败，已存在下游单据。付款单单据[cas_paybill-1]；", msg(res, withPay));
        assertEquals("C", load(LOAN, withRec.getPkValue()).getString("billstatus"));
    }

    @Test
    public void productSaveRefusesTheNameOfAnotherEnabledProduct() {
        // Only enabled products clash. Reusing the name of the disabled Call passes, and saving
        // Fixed 1Y again does not clash with itself.
        DynamicObject enabled = DataStore.save(product("Fixed 1Y", "1"));
        DataStore.save(product("Call", "0"));
        DynamicObject reuseDisabled = product("Call", "1");
        DynamicObject resaved = load(PRODUCT, enabled.getPkValue());
        OperationResult res = OperationServiceHelper.executeOperate("save", PRODUCT,
                new DynamicObject[] {resaved, reuseDisabled}, null);
        assertEquals(messages(res), 2, res.getSuccessPkIds().size());
        assertEquals(3, DataStore.records(PRODUCT).size());

        DynamicObject taken = product("Fixed 1Y", "1");
        res = OperationServiceHelper.executeOperate("save", PRODUCT, new DynamicObject[] {taken}, null);
        // A new enabled product with the stored enabled product's name is refused, and the count
        // stays at three.
        assertEquals("该名称已经使用！", msg(res, taken));
        assertEquals(3, DataStore.records(PRODUCT).size());
    }
}
