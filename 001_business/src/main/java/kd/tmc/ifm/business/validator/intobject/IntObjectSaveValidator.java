/*
 * Validates interest-object records on save. For each record it rejects binding an account number
 * already used by another interest object or by a draw-object inner account. It then checks the
 * last interest-settlement date against the start date or against the stored value, and matches
 * the reference rate currency to the account currency. Finally it runs the parent's entry checks
 * and the inner account's interest switch. The taken account numbers are gathered once for the
 * whole batch before the loop, so every record is compared against that shared set.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.Arrays;
import java.util.Date;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 计息对象-保存校验器
 */
public class IntObjectSaveValidator extends IntObjectBaseSaveValidator {

    /**
     * Adds the three fields read in validate to the parent's field list so they are loaded on the
     * entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("intobject");
        sels.add("startintdate");
        sels.add("lastintdate");
        return sels;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<String> drawNums = new HashSet<>(16);
        // Primary keys of every record's bound account; both lookups below filter by this set.
        Set<Object> drawObject = Arrays.stream(dataEntity).map(o -> o.getDataEntity().getDynamicObject("intobject").getPkValue()).collect(Collectors.toSet());
        // Existing interest objects bound to any of these accounts; their account numbers mark the
        // account as taken.
        DynamicObject[] intObjects = BusinessDataServiceHelper.load("ifm_intobject", "id,intobject", new QFilter[]{new QFilter("intobject", "in", drawObject)});
        if (EmptyUtil.isNoEmpty(intObjects)) {
            Set<String> accounts = Arrays.stream(intObjects).map(o -> o.getDynamicObject("intobject").getString("number")).collect(Collectors.toSet());
            drawNums.addAll(accounts);
        }
        // 放款对象
        DynamicObjectCollection drawObjects = QueryServiceHelper.query("ifm_inneracct", "id,number",
                new QFilter[]{new QFilter("id", "in", drawObject), new QFilter("isdrawobject", "=", "1")});
        // Inner accounts among the same ids that are flagged as draw objects are also treated as
        // taken.
        if (EmptyUtil.isNoEmpty(drawObjects)) {
            Set<String> innerAccts = drawObjects.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            drawNums.addAll(innerAccts);
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // 计息对象
            DynamicObject intObj = data.getDynamicObject("intobject");
            String number = intObj.getString("number");
            // Looks up the saved copy of this record by its own id; a null result means the record
            // is new, which decides between the duplicate-binding error and the date comparisons
            // below.
            DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_intobject", "id,inneracct,lastintdate", new QFilter[]{new QFilter("id", "=", data.getLong("id"))});
            // Only new records are rejected for a taken number, so re-saving an existing object
            // bound to its own account passes.
            if (EmptyUtil.isEmpty(intObject) && drawNums.contains(number)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户[%s]已关联计息对象。", "IntObjectSaveValidator_0", "tmc-ifm-business", number));
            }
            // 起息日
            Date startDate = data.getDate("startintdate");
            //上次结息日
            Date LastDate = data.getDate("lastintdate");
            // 参与计息批次
            DynamicObjectCollection current = null;
            if (EmptyUtil.isNoEmpty(intObject)) {
                // Current interest batches whose entries reference this object; any hit means it
                // has already taken part in interest calculation.
                current = QueryServiceHelper.query("ifm_intbill_batch_current", "id,entry.intobject", new QFilter[]{new QFilter("entry.intobject.id", "=", intObject.getLong("id"))});
            }
            if (EmptyUtil.isNoEmpty(current)) {
                // Moving the last settlement date later than the stored one leaves days
                // uncalculated, and moving it earlier recalculates days already covered; both only
                // warn, and an unchanged date gives neither.
                if (LastDate.compareTo(intObject.getDate("lastintdate")) > 0) {
                    //断息检查
                    this.addWarningMessage(extendedDataEntity, ResManager.loadKDString("计息对象已参与计息，修改的上次结息日可能存在断息。", "IntObjectSaveValidator_7", "tmc-ifm-business"));
                }
                if (LastDate.compareTo(intObject.getDate("lastintdate")) < 0) {
                    //重息检查
                    this.addWarningMessage(extendedDataEntity, ResManager.loadKDString("计息对象已参与计息，修改的上次结息日可能存在重息。", "IntObjectSaveValidator_8", "tmc-ifm-business"));
                }
            }
            // For new objects or ones in no batch, the last settlement date must not be after the
            // start date: with a start date on the 1st, a last settlement on the 5th is an error,
            // while the 1st or earlier passes; the context option can switch this off.
            if ((EmptyUtil.isEmpty(intObject) || EmptyUtil.isEmpty(current)) && !skipCheckLastIntDate()) {
                //未参与计息的 上次结息日不得大于起息日
                if (LastDate.compareTo(startDate) > 0) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期。", "IntObjectSaveValidator_1", "tmc-ifm-business"));
                }
            }
            // 存款利率的币种必须和内部银行账户的币种一致
            DynamicObject referRate = data.getDynamicObject("referrate");
            if (referRate != null) {
                // Compares the ids of the rate's currency and of the first currency entry on the
                // bound account; only that first entry is checked.
                Long rateCurrencyId = data.getDynamicObject("referrate").getDynamicObject("currency").getLong("id");
                Long acctCurrencyId = intObj.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid").getLong("id");
                if (!rateCurrencyId.equals(acctCurrencyId)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部存款利率的币种和内部银行账户的币种不一致。", "IntObjectSaveValidator_2", "tmc-ifm-business"));
                }
            }
            // The parent entry checks and the interest-switch check run for every record, even
            // when errors were already added above.
            super.validateIntEntries(extendedDataEntity);
            validateIsCallInterest(extendedDataEntity, intObj);
        }
    }

    /***
     * 校验内部账户是开通计息。（控制内部账户是否开通计息 关掉 则不让绑定该计息对象）
     */
    private void validateIsCallInterest(ExtendedDataEntity extendedDataEntity, DynamicObject intObj) {
        // Finds the bank-account record with the bound account's id and skips the check if there
        // is none; otherwise its linked inner account must have interest switched on.
        DynamicObject bdAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "inneracct", new QFilter[]{new QFilter("id", "in", intObj.getPkValue())});
        if (EmptyUtil.isEmpty(bdAccount)) {
            return;
        }
        DynamicObject innerAcct = BusinessDataServiceHelper.loadSingle("ifm_inneracct", "interest", new QFilter[]{new QFilter("id", "in", bdAccount.getDynamicObject("inneracct").getPkValue())});
        if (EmptyUtil.isNoEmpty(innerAcct) && !innerAcct.getBoolean("interest")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户是否计息已关闭，不能绑定内部计息对象。", "IntObjectSaveValidator_11", "tmc-ifm-business"));
        }
    }

    /**
     * @description 跳过校验上次结息日
     */
    private boolean skipCheckLastIntDate() {
        // Only an option value of exactly "Y" skips the date check; a missing option defaults to
        // "N".
        return "Y".equals(getValidateContext().getOption().getVariableValue("_skip_check_lastintdate", "N"));
    }
}
