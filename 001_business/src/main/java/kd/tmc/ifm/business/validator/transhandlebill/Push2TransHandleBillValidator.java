/*
 * Decides whether a source bill may be pushed to create a payment transaction handle bill. For
 * each bill it checks the cash-flow flag, the initialization flag and the eassrcid marker on the
 * loaded entity. It then finds linked ifm_transhandlebill ids through the BOTP helper and queries
 * their bill numbers. Every failed check adds its own message, so one bill can collect several
 * errors.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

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
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 生成交易处理单
 */
public class Push2TransHandleBillValidator extends AbstractTmcBizOppValidator {

    /**
     * 这里可以增加属性，进行基础属性内容的校验
     */
    @Override
    public Set<String> preparePropertys() {
        // These three fields are read in validate, so they are added to the properties the base
        // class loads.
        Set<String> sel = super.preparePropertys();
        sel.add("isrelcash");
        sel.add("isinit");
        sel.add("eassrcid");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A false isrelcash means the bill produces no cash flow, which blocks the push.
            if (!bill.getBoolean("isrelcash")) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("单据不产生现金流，不允许生成付款交易处理单。",
                                "Push2TransHandleBillValidator_1", "tmc-ifm-business", new Object[0]));
            }
            if (bill.getBoolean("isinit")) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("初始化单据不允许生成付款交易处理单。",
                                "Push2TransHandleBillValidator_2", "tmc-ifm-business", new Object[0]));
            }
            // Any non-empty eassrcid value blocks the push.
            if (EmptyUtil.isNoEmpty(bill.getString("eassrcid"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("EAS升级过来的数据不能生成付款交易处理单。", "Push2TransHandleBillValidator_4", "tmc-ifm-business", new Object[0]));
            }

            // Looks up downstream bills of type ifm_transhandlebill by this entity's type name and
            // id.
            Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(bill.getDataEntityType().getName(), bill.getLong("id"), "ifm_transhandlebill");
            if (!EmptyUtil.isEmpty(targetBillIds)) {
                QFilter filter = new QFilter("id", "in", targetBillIds);
                DynamicObjectCollection paybills = QueryServiceHelper.query("ifm_transhandlebill", "billno", filter.toArray());
                // Only bills the query returns are reported; if none come back, no error is added
                // even though link ids were found.
                if (!paybills.isEmpty()){
                    // e.g. bills TH001 and TH002 give "TH001,TH002", which fills the %s in the
                    // message.
                    String billnos = paybills.stream().map(p -> p.getString("billno")).collect(Collectors.joining(","));
                    addErrorMessage(dataEntity, ResManager.loadKDString("已存在下游付款交易处理单据:%s。", "Push2TransHandleBillValidator_5", "tmc-ifm-business", billnos));
                }
            }
        }
    }
}
