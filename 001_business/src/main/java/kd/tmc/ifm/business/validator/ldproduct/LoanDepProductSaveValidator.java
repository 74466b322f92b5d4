/*
 * Rejects saving a loan or deposit product whose name is already used by another enabled product.
 * The name check is the only rule, run once per record.
 */
package kd.tmc.ifm.business.validator.ldproduct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 贷存款产品保存校验器
 */
public class LoanDepProductSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Builds a new list instead of extending the parent's, so only these six fields are
        // requested.
        List<String> selector = new ArrayList<>();
        selector.add("servicecategory");
        selector.add("category");
        selector.add("productterm");
        selector.add("enable");
        selector.add("name");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            checkName(extendedDataEntity);
        }
    }

    /**
     * 产品名称是否已使用检查
     *
     * @param extendedDataEntity 实体
     */
    private void checkName(ExtendedDataEntity extendedDataEntity) {
        DynamicObject product = extendedDataEntity.getDataEntity();
        // Matches on the name's value in the current locale and excludes the record's own id, so
        // re-saving a product does not clash with itself. Only enabled products count, so a
        // disabled product with the same name is no conflict, while the saved record's own enable
        // flag is not checked.
        QFilter nameFilter = new QFilter("name", "=", product.getLocaleString("name").getLocaleValue());
        QFilter exceptFilter = new QFilter("id", "!=", product.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        boolean exists = TmcDataServiceHelper.exists("ifm_ldproduct", nameFilter.and(exceptFilter).and(enableFilter).toArray());
        if (exists) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("该名称已经使用！", "LoanDepProductSaveValidator_0", "tmc-ifm-business"));
        }
    }
}
