/*
 * Validates refund and ticket-return operations on transaction handling bills. validate loads the
 * stored paid status of every bill in the batch with one query. It then applies four independent
 * checks per bill, so a single bill can collect several errors. The in-memory paid status is
 * checked against the allowed values and compared with the stored value to catch repeats.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

public class TransHandleBillRefundValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("paidstatus");
        selector.add("acrefundamt");
        selector.add("acrefundreson");
        selector.add("recbill");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] datas) throws KDBizException {
        // Distinct primary keys of the batch, used in a single "in" query.
        Set<Object> billIDs = Arrays.stream(datas).map(dy -> dy.getDataEntity().getPkValue()).collect(Collectors.toSet());
        DynamicObjectCollection transBills = QueryServiceHelper.query(
                "ifm_transhandlebill",
                "id,paidstatus",
                new QFilter[]{new QFilter("id", "in", billIDs)}
        );
        Map<Long, String> idToStatusMap = new HashMap<>();
        // Keyed by getLong("id") so the lookup below, which also uses transBill.getLong("id"),
        // matches.
        transBills.stream().forEach(dy -> idToStatusMap.put(dy.getLong("id"), dy.getString("paidstatus")));
        for (ExtendedDataEntity data : datas) {
            DynamicObject transBill = data.getDataEntity();

            String paidStatus = transBill.getString("paidstatus");
            String refundresonMsg = transBill.getString("acrefundreson");
            // 1.0 退款说明长度不能超过255字符
            if (EmptyUtil.isNoEmpty(refundresonMsg) && refundresonMsg.trim().length() > 255){
                addErrorMessage(data, ResManager.loadKDString("退款说明长度超过256。", "TransHandleBillRefundValidator_1", "tmc-ifm-business", new Object[]{}));
            }
            // 2.0 已退票 / 已退款 的单据才能操作
            if (EmptyUtil.isEmpty(paidStatus) ||
                    Arrays.asList(TransBillPaidStatusEnum.RETURNTICKET.getValue(), TransBillPaidStatusEnum.DRAWBACK.getValue()).indexOf(paidStatus) < 0) {
                // Only RETURNTICKET or DRAWBACK pass; a null or empty status fails here.
                addErrorMessage(data, ResManager.loadKDString( "请传入正确的状态!", "TransHandleBillRefundValidator_0", "tmc-ifm-business", new Object[]{}));
            }
            // 3.0 重复退款|退票
            if (EmptyUtil.isNoEmpty(paidStatus) && idToStatusMap.get(transBill.getLong("id")).equals(paidStatus)) {
                // An in-memory status equal to the stored one means the bill is already in that
                // state, so a repeat refund or ticket return is refused.
                addErrorMessage(data, ResManager.loadKDString( "不允许重复退款退票!", "TransHandleBillRefundValidator_3", "tmc-ifm-business", new Object[]{}));
            }
            // 4.0 请回填收款单!
            if (EmptyUtil.isEmpty(transBill.getDynamicObject("recbill"))) {
                // A refund needs the receipt bill reference to be filled in.
                addErrorMessage(data, ResManager.loadKDString( "请回填收款单!", "TransHandleBillRefundValidator_2", "tmc-ifm-business", new Object[]{}));
            }
        }
    }
}
