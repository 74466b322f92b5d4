/*
 * Checks whether internal transaction details may have an internal electronic receipt generated.
 * It collects the ids of the whole batch and runs one query against ifm_elecreceipt for receipts
 * already linked to any of them. It then checks each record in turn: a set ismatchereceipt flag, a
 * non-blank receiptNo, or a receipt found by that query each add an error to the record.
 */
package kd.tmc.ifm.business.validator.transdetail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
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
 * @Description 内部交易明细-生成内部电子回单校验器
 */
public class TranshandlePushEleValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        // Both fields are read in validate, so they are added to the base selection.
        sel.add("ismatchereceipt");
        sel.add("receiptNo");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Starts empty, so a null or empty input array skips the query and adds no errors.
        Set<Long> TransPushEles = new HashSet<>();
        if (dataEntitys != null && dataEntitys.length > 0) {
            Set<Long> TransIds = Arrays.stream(dataEntitys).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toSet());
            // One query with "in" over all batch ids replaces a query per record; several receipts
            // for the same detail collapse into one id in the set built next.
            DynamicObjectCollection EleColl = QueryServiceHelper.query("ifm_elecreceipt", "transdetailid", new QFilter[]{new QFilter("transdetailid", "in", TransIds)});
            TransPushEles = EleColl.stream().map(o -> o.getLong("transdetailid")).collect(Collectors.toSet());

            for (ExtendedDataEntity dataEntity : dataEntitys) {
                DynamicObject data = dataEntity.getDataEntity();
                //若已生成电子回单，则提醒:"内部交易明细已生成内部电子回单，请勿重复操作"
                //1、若已生成电子回单 
                if (data.getBoolean("ismatchereceipt")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("内部交易明细已生成内部电子回单，请勿重复操作", "TranshandlePushEleValidator_0", "tmc-ifm-business", new Object[0]));
                } else {
                    //2、未生成电子回单、验证电子回单关联标记是否为空
                    String receiptNo = data.getString("receiptNo");
                    // receiptNo is trimmed before the emptiness check, so a value of only spaces
                    // counts as empty and falls through to the receipt lookup.
                    if (null != receiptNo && EmptyUtil.isNoEmpty(receiptNo.trim())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("电子回单关联标记不为空，不允许生成内部电子回单", "TranshandlePushEleValidator_1", "tmc-ifm-business", new Object[0]));
                    } else if (TransPushEles.contains(data.getLong("id"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("内部交易明细已生成内部电子回单，请勿重复操作", "TranshandlePushEleValidator_2", "tmc-ifm-business", new Object[0]));
                    }
                }
            }
        }
    }

}
