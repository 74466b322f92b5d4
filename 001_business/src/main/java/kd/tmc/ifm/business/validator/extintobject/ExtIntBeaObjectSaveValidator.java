/*
 * Validates saving a bank-account interest object: date order on first save, uniqueness of the
 * account per currency, uniqueness of the name, then the shared entry checks of the base
 * validator. The stored copy, looked up by the bill's id, tells a new record from an existing one
 * and supplies the id that the name check excludes.
 */
package kd.tmc.ifm.business.validator.extintobject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.validator.intobject.IntObjectBaseSaveValidator;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

public class ExtIntBeaObjectSaveValidator extends IntObjectBaseSaveValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("startintdate");
        selector.add("lastintdate");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            Long extIntObjId = null;
            //判断上次结息日
            DynamicObject extIntObject = BusinessDataServiceHelper.loadSingle("ifm_bankacctintobject",
                    "id,lastintdate", new QFilter[]{new QFilter("id", "=", data.getLong("id"))});

            // No stored copy means a first save, the only case where the last settlement date is
            // compared with the start date; after() is strict, so equal dates pass.
            if(EmptyUtil.isEmpty(extIntObject)) {
                Date startIntdate = data.getDate("startintdate");
                Date lastIntdate = data.getDate("lastintdate");
                if (lastIntdate.after(startIntdate)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期。", "ExtIntBeaObjectSaveValidator_0", "tmc-ifm-business", new Object[0]));
                }
            } else {
                extIntObjId = extIntObject.getLong("id");
            }
            // Unlike validateDuplicate in ExtIntObjectSaveValidator, true here means a conflicting
            // record exists.
            if (validateDuplicate(data)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，已存在该银行账户的计息对象，请确认再保存。", "ExtIntBeaObjectSaveValidator_1",
                        "tmc-ifm-business", new Object[0]));
            }
            if (checkNameExists(data, extIntObjId)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，已存在相同名称，请确认再保存。", "ExtIntBeaObjectSaveValidator_2",
                        "tmc-ifm-business", new Object[0]));
            }
            super.validateIntEntries(extendedDataEntity);
        }
    }

    private boolean validateDuplicate(DynamicObject extIntObject) {
        Object intObjectId = extIntObject.getDynamicObject("intobject").getPkValue(); //计息对象

        // A conflict is another record with the same interest object and currency, the
        // bank-account business type and a data source of bankjournal or bei.
        QFilter filter = new QFilter("intobject", "=", intObjectId)
                .and("id", "!=", extIntObject.getPkValue())
                .and("currency", "=", extIntObject.getLong("currency.id"))
                .and("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue())
                .and("datasource", "in", Arrays.asList("bankjournal", "bei"));
        return TmcDataServiceHelper.exists("ifm_bankacctintobject", filter.toArray());
    }

    private boolean checkNameExists(DynamicObject extIntObject, Long objPk) {
        String name = extIntObject.getString("name"); //计息对象名称
        QFilter filter = new QFilter("name", "=", name);
        // For a first save objPk is null, so any stored record with this name counts as a clash;
        // otherwise the record's own row is excluded.
        if (objPk != null) {
            filter.and("id", "!=", objPk);
        }
        return TmcDataServiceHelper.exists("ifm_bankacctintobject", filter.toArray());
    }
}
