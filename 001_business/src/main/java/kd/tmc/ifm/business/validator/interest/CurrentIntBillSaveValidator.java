/*
 * Checks current interest bills on save, choosing the check by biztype. Current interest bills
 * must have a begin date that agrees with the interest object's last interest date, and preint
 * bills with the start date InterestCalcHelper derives for the object. Reverse preint bills must
 * not repeat another reversal with the same inner account, begin date and batch number. Bills of
 * other biztypes pass unchecked. Both date checks reload the interest object from ifm_intobject,
 * so they compare against the object's stored dates, not the copy held on the bill.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.helper.InterestCalcHelper;

/**
 * 结息单保存的时候校验计息日期和冲销单据
 *
 */
public class CurrentIntBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("begindate");
        selector.add("intobject");
        selector.add("batchno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
            String bizType = currentIntBill.getString("biztype");
            if (CurrentBizTypeEnum.isCurrentInt(bizType)) {
                //校验结息日期
                validateIntDate(extendedDataEntity);
            } else if(CurrentBizTypeEnum.isPreInt(bizType)) {
                //校验预提日期
                validatePreIntDate(extendedDataEntity);
            } else if(CurrentBizTypeEnum.isReversePreInt(bizType)){
                //校验冲销单据是否重复（内部账户、冲销起始日、批次号）
                validateWriteOff(extendedDataEntity);
            }
        }
    }

    /**
     * 校验计息对象上次结息日是否发生变化
     */
    private void validateIntDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();

        DynamicObject intObject = currentIntBill.getDynamicObject("intobject");
        // A bill without an interest object is skipped, since there is nothing to compare against.
        if (EmptyUtil.isEmpty(intObject)) {
            return;
        }
        // name is loaded only for the error message, and lastintdate for the comparison.
        intObject = TmcDataServiceHelper
            .loadSingle("ifm_intobject", "name,begindate,lastintdate",
                new QFilter("id", "=", intObject.getPkValue()).toArray());
        Date beginDate = currentIntBill.getDate("begindate");
        //计息对象上次结息日
        Date lastIntDate = intObject.getDate("lastintdate");

        // Dates are compared as yyyyMMdd strings, so time of day is ignored. The date compared
        // with lastIntDate is what DateUtils.getLastDay yields from beginDate with argument 1, not
        // beginDate itself.
        boolean isSameDate =
            DateUtils.formatString(DateUtils.getLastDay(beginDate, 1), "yyyyMMdd").compareTo(DateUtils.formatString(lastIntDate, "yyyyMMdd"))
                == 0;
        // An error is added only when both dates exist and differ. A missing lastintdate or
        // begindate means the check passes.
        if (EmptyUtil.isNoEmpty(lastIntDate) && EmptyUtil.isNoEmpty(beginDate)
            && !isSameDate) {
            addErrorMessage(extendedDataEntity,
                String.format(ResManager.loadKDString("计息对象%s的上次结息日已经发生了变化，请确认后重新计算。", "CurrentIntBillSaveValidator_0",
                    "tmc-ifm-business"), intObject.getString("name")));
        }
    }

    /**
     * 校验计息对象上次预提日是否发生变化
     */
    private void validatePreIntDate(ExtendedDataEntity extendedDataEntity){
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();

        DynamicObject intObject = currentIntBill.getDynamicObject("intobject");
        if (EmptyUtil.isEmpty(intObject)) {
            return;
        }
        // number is used in the error message, and the other fields are loaded for
        // InterestCalcHelper to derive the start date.
        intObject = TmcDataServiceHelper
                .loadSingle("ifm_intobject", "number,begindate,lastpreintdate,lastintdate", new QFilter("id", "=", intObject.getPkValue()).toArray());
        Date beginDate = currentIntBill.getDate("begindate");
        Date lastPreIntDate = InterestCalcHelper.getIntObjectStartPreIntDate(intObject);

        // Unlike validateIntDate, beginDate is compared directly with the derived start date,
        // without a day offset, again at day precision.
        boolean isSameDate = DateUtils.formatString(beginDate, "yyyyMMdd").compareTo(DateUtils.formatString(lastPreIntDate, "yyyyMMdd")) == 0;
        // As with the interest date check, a missing date on either side means no error.
        if(EmptyUtil.isNoEmpty(lastPreIntDate) && EmptyUtil.isNoEmpty(beginDate) && !isSameDate){
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("计息对象%s的上次预提日已经发生了变化，请确认后重新计算。", "CurrentIntBillSaveValidator_1",
                            "tmc-ifm-business"), intObject.getString("number")));
        }
    }

    /**
     * 冲销单据（内部账户、冲销起始日、批次号）重复校验
     */
    private void validateWriteOff(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
        DynamicObject innerAcct = currentIntBill.getDynamicObject("inneracct");
        Date beginDate = currentIntBill.getDate("begindate");
        // 组装同起息日的过滤条件
        QFilter qFilter = new QFilter("inneracct", "=", innerAcct.getPkValue());
        // The begin date must match exactly, so reversals with other begin dates for the same
        // account and batch are allowed.
        qFilter.and(new QFilter("begindate", "=", beginDate));
        qFilter.and(new QFilter("biztype", "=", "reversepreint"));
        // Including the batch number means the same account and begin date may be reversed again
        // under a different batch.
        qFilter.and(new QFilter("batchno","=",currentIntBill.getString("batchno")));
        // The error names the inner account by its number.
        if(TmcDataServiceHelper.exists("ifm_currentintbill",qFilter.toArray())){
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s存在相同日期的冲销预提单，请确认后重新冲销。", "CurrentIntBillSaveValidator_2",
                        "tmc-ifm-business"), innerAcct.getString("number")));
        }

    }
}
