/*
 * Runs submit checks on bills that may be cross-border payments. Every entity first gets the
 * receiving city and province check, which applies only to transfer and deduction bills sent
 * through the bank-enterprise channel. Cross-border bills then need the PRO_MAP licence; with it,
 * the field rules of the chosen cross-border transaction type are checked. The same-bank and
 * country limits follow only when those rules added no error. The licence result is fetched once
 * per validate call and shared by all entities.
 */
package kd.tmc.ifm.business.validator.crosspay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;

/**
 * <p>提交时跨境相关校验</p>
 */
public class CrossPaySubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("iscrosspay");
        selector.add("crosstrantype");
        selector.add("payeebank");
        selector.add("paybank");
        selector.add("payerbank");
        selector.add("reccountry");
        selector.add("agentfinorg");
        selector.add("paymentchannel");
        selector.add("deductiontype");
        selector.add("reccity");
        selector.add("recprovince");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // One licence lookup serves the whole batch; bills with iscrosspay false never use its
        // result.
        Boolean isUserInGroup =
                LicenseServiceHelper.checkPerformGroup("PRO_MAP").getHasLicense();

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            boolean isCrossPay = data.getBoolean("iscrosspay");

            // This runs before the cross-border branch and the licence test, so city and province
            // errors are reported even for bills that later fail the licence check.
            checkMustInputReceive(extendedDataEntity,data);

            if (isCrossPay) {

                if (!isUserInGroup) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("你没有跨境银企支付的产品许可，请联系管理员！",
                                    "CrossPaySubmitValidator_5", "tmc-ifm-business"));
                    // Only this bill skips the transaction type checks; the loop goes on with the
                    // remaining entities.
                    continue;
                }

                //1.跨境交易视图界面，控制可以录入，必填及长度校验
                if(validateViewInput(extendedDataEntity)){
                    //2.同行交易限制
                    validateSameBankLimit(extendedDataEntity);
                    //3.国家地区限制
                    validateCountryLimit(extendedDataEntity);
                }

            }
        }
    }

    /**
     * 校验跨境交易视图界面录入
     * 1.跨境交易视图界面，控制可以录入，必填及长度校验
     */
    private boolean validateViewInput(ExtendedDataEntity extendedDataEntity){

        DynamicObject data = extendedDataEntity.getDataEntity();

        // Errors given before this call, for earlier bills or this bill's city and province, are
        // not this check's.
        int errorCount = getValidateResult().getAllErrorInfo().size();
        //校验交易类型必填
        DynamicObject crossTranType = data.getDynamicObject("crosstrantype");
        // Returning false here keeps both limit checks from running; they read crosstrantype
        // without a null test.
        if(null == crossTranType){
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请选择跨境交易类型。", "CrossPaySubmitValidator_0",
                            "tmc-ifm-business"));
            return false;
        }

        // The record is reloaded by primary key so its entry rows of field rules are available
        // here.
        crossTranType = TmcDataServiceHelper.loadSingle(crossTranType.getPkValue(), "bei_crosstrantype");
        DynamicObjectCollection entries = crossTranType.getDynamicObjectCollection("entry");
        // Rows whose issee is false describe fields hidden on the view, so they are dropped and
        // neither required nor length-limited.
        entries.removeIf(v->!v.getBoolean("issee"));

        // A rule naming a property this bill type does not have is skipped rather than read.
        Map<String,String> fieldsMap = getFieldMap(data);

        for (DynamicObject entry : entries) {
            String fieldKey = entry.getString("fieldkey");
            // The rule key transtype corresponds to the bill property transtypes, so it is renamed
            // before the lookup.
            fieldKey = "transtype".equals(fieldKey)?"transtypes":fieldKey;
            if(!fieldsMap.containsKey(fieldKey)){
                continue;
            }
            Object value = data.get(fieldKey);
            checkMustInput(extendedDataEntity, value, entry);
            checkFieldLen(extendedDataEntity, value, entry);
        }

        // Only a field-rule error given by this call skips the bank and country limits.
        return getValidateResult().getAllErrorInfo().size() == errorCount;

    }

    /**
     * 同行交易限制
     * 1.如交易类型中限制同行交易，判断收款方银行与付款方银行联行号或swift号前几位是否一致
     *  不一致，抛出错误信息“所选交易类型限定同行交易，请重新选择交易类型。”
     *  若无银行数据，则判定为一致
     */
    private void validateSameBankLimit(ExtendedDataEntity extendedDataEntity){
        DynamicObject data = extendedDataEntity.getDataEntity();
        DynamicObject crossTransType = data.getDynamicObject("crosstrantype");
        // The flag is read from the type reference on the bill, without the reload used by
        // validateViewInput and validateCountryLimit.
        boolean isLimitSameBank = crossTransType.getBoolean("islimitsamebank");
        if(isLimitSameBank){
            //是否校验通过,默认为通过
            boolean flag = true;
            // The pay side is paybank on deduction bills and agentfinorg on others; see
            // getPayBank.
            DynamicObject payeeBank = loadComplexProp(data.getDynamicObject("payeebank"));
            DynamicObject payBank = loadComplexProp(data.getDynamicObject(getPayBank(data)));
            // If either bank is missing the flag stays true, so no error is given.
            if(null!=payeeBank&&null!=payBank){
                // Passes when the first 4 characters of the SWIFT codes match, else when the first
                // 3 characters of the union numbers match; e.g. SWIFT ABCDXX11 against ABCDYY22
                // passes on the prefix ABCD.
                flag = compareCode(payeeBank, payBank, "swift_code", 4)
                        || compareCode(payeeBank, payBank, "union_number", 3);
            }
            if(!flag){
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("所选交易类型限定同行交易，请重新选择交易类型。",
                                "CrossPaySubmitValidator_1", "tmc-ifm-business"));
            }
        }
    }

    /**
     * 国家地区限制
     * 判断收款国家地区是否在交易类型所选国家地区中
     * 不在其中，抛出错误信息“所选交易类型支持的国家地区不包括[xx]，请重新选择交易类型。”未匹配的国家地区名称赋值进去。
     */
    private void validateCountryLimit(ExtendedDataEntity extendedDataEntity){
        DynamicObject data = extendedDataEntity.getDataEntity();
        DynamicObject crossTransType = data.getDynamicObject("crosstrantype");
        // The cached full record supplies iscountry and the country list.
        crossTransType = TmcDataServiceHelper.loadSingleFromCache(crossTransType.getPkValue(), "bei_crosstrantype");
        boolean isCountryLimit = crossTransType.getBoolean("iscountry");
        if(isCountryLimit){
            DynamicObject recCountry = data.getDynamicObject("reccountry");
            DynamicObjectCollection limitCountrys = crossTransType.getDynamicObjectCollection("country");
            // Each row of the multi-select country field holds its country in fbasedataid; the
            // primary keys are collected for the membership test.
            List<Object> limitCountyIds = limitCountrys.stream().map(v->v.getDynamicObject("fbasedataid"))
                    .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // No error when the bill has no receiving country, or when the limit is on but no
            // countries are listed.
            if(null!=recCountry&&EmptyUtil.isNoEmpty(limitCountyIds)
                    &&!limitCountyIds.contains(recCountry.getPkValue())){
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("所选交易类型支持的国家地区不包括[%s]，请重新选择交易类型。",
                                "CrossPaySubmitValidator_2", "tmc-ifm-business",recCountry.getString("name")));
            }
        }
    }


    /**
     * 校验必填
     * 交易类型中字段设为必填且单据上该字段为空时，提示填写【xx】。
     */
    private void checkMustInput(ExtendedDataEntity dataEntity, Object value,
                                DynamicObject entry){
        // Emptiness is judged by EmptyUtil.isEmpty on the raw field value, whatever its type.
        boolean isMustInput = entry.getBoolean("isnotnull");
        if(isMustInput&&EmptyUtil.isEmpty(value)){
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("请填写“%s”","CrossPaySubmitValidator_3", "tmc-ifm-business"),
                            entry.getString("fieldname")));
        }
    }

    /**
     * 校验必填
     * 支付渠道为银企时，城市必须录入；非跨境时省份也必须录入。
     */
    private void checkMustInputReceive(ExtendedDataEntity dataEntity, DynamicObject data){
        // Works from the entity type name because the same validator is registered on several bill
        // types.
        String entityName = dataEntity.getDataEntity().getDataEntityType().getName();
        if(!"ifm_transhandlebill".equals(entityName)&&!"ifm_deduction".equals(entityName)){
            //只处理转账单和扣款单
            return;
        }
        boolean isCrossPay = data.getBoolean("iscrosspay");
        String paymentChannel = data.getString("paymentchannel");
        boolean isTran = false;
        // Transfer bills always qualify; deduction bills qualify only when deductiontype is
        // CENTER_AGENT.
        if("ifm_transhandlebill".equals(entityName)){
            isTran = true;
        }else{//扣款单
            isTran = DeductionTypeEnum.CENTER_AGENT.getValue().equals(data.getString("deductiontype"));
        }
        // Bills using any other payment channel skip both fields.
        if(isTran&&PaymentChanEnum.BEI.getValue().equals(paymentChannel)){
            Object reccity = data.get("reccity");
            Object recprovince = data.get("recprovince");
            if(EmptyUtil.isEmpty(reccity)){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("请填写“城市（银企）”","CrossPaySubmitValidator_6", "tmc-ifm-business"));
            }
            // City is required for every qualifying bill, but province only when the bill is not
            // cross-border.
            if(!isCrossPay&&EmptyUtil.isEmpty(recprovince)){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("请填写“省份（银企）”","CrossPaySubmitValidator_7", "tmc-ifm-business"));
            }
        }
    }

    /**
     * 校验长度
     * 文本字段超过交易类型中限定的长度时提示
     */
    private void checkFieldLen(ExtendedDataEntity dataEntity, Object value,
                               DynamicObject entry){
        String fieldType = entry.getString("fieldtype");
        boolean isLimitLen = entry.getBoolean("islimitlength");
        // Applies only when islimitlength is set, the field type name ends with text and a value
        // is present; e.g. maxlength 35 and a 36-character value adds one error.
        if(isLimitLen&&fieldType.endsWith("text")&&null!=value){
            int maxLength = entry.getInt("maxlength");
            if(((String)value).length()>maxLength){
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("%1$s长度不能超过%2$s","CrossPaySubmitValidator_4", "tmc-ifm-business"),
                        entry.getString("fieldname"),maxLength));
            }
        }
    }


    private String getPayBank(DynamicObject data){
        // Returns the property name, not the bank itself; validateSameBankLimit reads it from the
        // bill.
        return data.getDynamicObjectType().getName().equals("ifm_deduction")?"paybank":"agentfinorg";
    }

    /**
     * 判断2个对象某一字段字符串的前len位是否一致，两者都为空时视为一致
     */
    private boolean compareCode(DynamicObject leftObj, DynamicObject rightObj, String field, int len) {
        String left = leftObj.getString(field);
        String right = rightObj.getString(field);
        // Two empty codes count as equal, which lets the union number test decide when neither
        // bank has a SWIFT code.
        if (EmptyUtil.isEmpty(left) && EmptyUtil.isEmpty(right)) {
            return true;
        } else if (EmptyUtil.isEmpty(left) || EmptyUtil.isEmpty(right) || left.length() < len || right.length() < len) {
            return false;
        } else {
            // Only the first len characters of left are used as a prefix of right; the remaining
            // characters of either code do not matter.
            return  right.startsWith(left.substring(0,len));
        }
    }


    /**
     * 获取单据上所有字段，组成map对象。
     * 方便直接取出来
     * @param info bill对象
     * @return field：type
     */
    private Map<String, String> getFieldMap(DynamicObject info){
        // Keys are property names, with values head or entry; validateViewInput uses only the
        // keys.
        Map<String,String> fieldMap = new HashMap<>();
        // 单据属性循环
        for (IDataEntityProperty prop : info.getDynamicObjectType().getProperties()) {
            // For an entry property its child property names are recorded, not the entry's own
            // name.
            if (prop instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) prop;
                DataEntityPropertyCollection entryProps = entryProp.getDynamicCollectionItemPropertyType().getProperties();
                entryProps.forEach(property -> fieldMap.put(property.getName(), "entry"));
            } else {
                fieldMap.put(prop.getName(), "head");
            }
        }
        return fieldMap;
    }

    /**
     * 从缓存加载完整的基础资料
     * @param obj 基础资料对象
     * @return 加载后的对象，入参为空时返回null
     */
    private DynamicObject loadComplexProp(DynamicObject obj) {
        // A null input gives null, which validateSameBankLimit treats as missing bank data.
        if (null != obj) {
            return TmcDataServiceHelper.loadSingleFromCache(obj.getPkValue(), obj.getDynamicObjectType().getName());
        }
        return null;
    }
}
