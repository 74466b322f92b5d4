/*
 * Blocks cancel-refund on handle bills whose stored recbill is empty, reporting it as a repeated
 * cancel-refund. It reads id and recbill for all selected bills in one query and flags each bill
 * whose stored value is empty or absent.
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

/**
 * 取消退款
 * 校验转款处理单是否被重复取消退款退票
 */
public class TransHandleBillCancelRefundValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] datas) throws KDBizException {
        Set<Object> billIDs = Arrays.stream(datas).map(dy -> dy.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // Reads recbill from the stored record rather than from the in-memory entity.
        DynamicObjectCollection transBills = QueryServiceHelper.query("ifm_transhandlebill", "id,recbill", new QFilter[]{new QFilter("id", "in", billIDs)});
        Map<Long, String> idToRecBillMap = new HashMap<>();
        transBills.stream().forEach(dy -> idToRecBillMap.put(dy.getLong("id"), dy.getString("recbill")));
        for (ExtendedDataEntity data : datas) {
            DynamicObject transBill = data.getDataEntity();
            // A bill missing from the query result maps to null and is flagged as well.
            if (EmptyUtil.isEmpty(idToRecBillMap.get(transBill.getLong("id")))) {
                this.addErrorMessage(data, ResManager.loadKDString("不允许重复取消退款退票!", "TransHandleBillCancelRefundValidator_0", "tmc-ifm-business"));
            }
        }
    }
}
