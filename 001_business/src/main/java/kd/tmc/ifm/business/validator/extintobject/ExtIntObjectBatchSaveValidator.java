/*
 * Checks each batch-entered interest object: when related items are enabled and rows exist, at
 * least one row must be selected, and the last settlement date may not fall after the start date.
 */
package kd.tmc.ifm.business.validator.extintobject;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量录入原子事务校验器
 */
public class ExtIntObjectBatchSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject extIntObject = extendedDataEntity.getDataEntity();
            Date startIntdate = extIntObject.getDate("startintdate");
            Date lastIntdate = extIntObject.getDate("lastintdate"); //上次结息日
            boolean relateItem = extIntObject.getBoolean("relateitem");
            DynamicObjectCollection entrys = extIntObject.getDynamicObjectCollection("entry");
            //没有勾选动态属性不需要判断
            if (relateItem && EmptyUtil.isNoEmpty(entrys)) {
                List<DynamicObject> selectEntry = entrys.stream().filter(v -> v.getBoolean("select")).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(selectEntry)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择核算项目。", "ExtIntObjectBatchSaveValidator_0",
                            "tmc-ifm-business", new Object[0]));
                }
            }
            // Date.after is strict and also compares the time of day, so a last settlement date
            // equal to the start date passes.
            if (lastIntdate.after(startIntdate)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期。", "ExtIntObjectBatchSaveValidator_1", "tmc-ifm-business", new Object[0]));
            }
        }
    }
}
