/*
 * Checks that each bill can be converted from its trade currency into the settlement centre's base
 * currency, and passes the values it looks up on to later rules as option variables. validate
 * resolves the settlement-centre org and asks once per org whether base-currency rates apply. It
 * fills a missing base currency or rate table from the org's initialisation record through
 * checkSystemStatus, then looks up a rate when the bill lacks one. The flag from
 * checkBaseCurrencyRate decides whether missing setup is reported as an error or silently skipped.
 */
package kd.tmc.ifm.business.validator.exrate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.TransBillHelper;

/**
* @Description 原子事务-本位币汇率校验
*/
public class ExchangeRateValidator extends AbstractTmcBizOppValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> sel = super.preparePropertys();
        sel.add("currency");
        sel.add("basecurrency");
        sel.add("exratetable");
        sel.add("scorg");
        sel.add("exrate");
        sel.add("bizdate");
        sel.add("quotation");
        sel.add("localamt");
        sel.add("receivecurrency"); //减免单相关字段
        sel.add("receiveamount");
        sel.add("actrecamt");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Cache of the per-org flag, scoped to this call so that bills sharing an org trigger only
        // one lookup.
        Map<Long, Boolean> baseCurRateMap = new HashMap<>(dataEntitys.length);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject scorg = bill.getDynamicObject("scorg");
            if (EmptyUtil.isEmpty(scorg)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结算中心组织不能为空，请检查数据。", "ExchangeRateValidator_0", "tmc-ifm-business", new Object[0]));
                continue;
            }
            // 结算中心是否是本位币汇率
            long orgId = scorg.getLong("id");
            boolean checkExRate = checkBaseCurrencyRate(baseCurRateMap, orgId);
            // Each bill overwrites this option variable, so a rule reading it later sees the value
            // from the most recently processed bill.
            getOption().setVariableValue("basecurrencyrate", String.valueOf(checkExRate)); //添加参数，用于后续校验规则
            String orgName = scorg.getString("name");
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            DynamicObject exTable = bill.getDynamicObject("exratetable");
            DynamicObject systemStatusCtrol = null;
            // The initialisation record is loaded only when the bill lacks a base currency or a
            // rate table; when that record is missing and the flag is off, the bill skips the
            // defaulting below without an error.
            if (EmptyUtil.isAnyoneEmpty(baseCurrency, exTable)) {
                systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(scorg.getLong("id"));
                if (checkExRate && systemStatusCtrol == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("结算中心组织（%s）未结束初始化，获取本位币、汇率表失败，请前往出纳初始化配置。",
                            "ExchangeRateValidator_1", "tmc-ifm-business", orgName));
                    continue;
                }
            }
            // 本位币为空获取属性为空时，获取初始化的本位币
            if (EmptyUtil.isEmpty(baseCurrency) && systemStatusCtrol != null) {
                baseCurrency = systemStatusCtrol.getDynamicObject("standardcurrency");
                checkSystemStatus(dataEntity, baseCurrency, "basecurrency", orgName, checkExRate);
            }
            // 汇率表为空时，获取初始化的汇率表
            if (EmptyUtil.isEmpty(exTable) && systemStatusCtrol != null) {
                exTable = systemStatusCtrol.getDynamicObject("exratetable");
                checkSystemStatus(dataEntity, exTable, "exratetable", orgName, checkExRate);
            }
            BigDecimal exRate = bill.getBigDecimal("exrate");
            //币种（交易币种）
            String currencyProp = "currency";
            // Deduction bills keep their trade currency in receivecurrency instead of currency.
            if ("ifm_deduction".equals(bill.getDynamicObjectType().getName())) {
                currencyProp = "receivecurrency";
            }
            DynamicObject currency = bill.getDynamicObject(currencyProp);
            String quataTion = bill.getString("quotation");
            // A lookup runs only when the rate or quotation is missing and both currencies are
            // known and differ; a bill already in its base currency needs no rate.
            if (EmptyUtil.isAnyoneEmpty(exRate, quataTion) && currency != null && baseCurrency != null && !currency.getPkValue().equals(baseCurrency.getPkValue())) {
                Map<String, Object> exchangeRateMap = TransBillHelper.getExchangeRateMap(currency, baseCurrency, exTable, bill.getDate("bizdate"));
                //汇率为空 -> 报错
                if(EmptyUtil.isEmpty(exchangeRateMap) || EmptyUtil.isEmpty(exchangeRateMap.get("exchangeRate"))) {
                    if (checkExRate) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s兑%2$s汇率为空，请前往汇率表中配置。", "ExchangeRateValidator_2", "tmc-ifm-business"), currency.getString("name"), baseCurrency.getString("name")));
                    }
                } else {
                    getOption().setVariableValue("exrate", String.valueOf(exchangeRateMap.get("exchangeRate")));
                    // A quoteType of true is published as quotation "1" and false as "0".
                    boolean isIndirect = (boolean) exchangeRateMap.get("quoteType");
                    getOption().setVariableValue("quotation", isIndirect ? "1" : "0");
                }
            }
        }
    }

    /**
     * With an empty init value, reports an error only when the flag is on, using the rate-table
     * message for prop exratetable and the base-currency message otherwise; with a value,
     * publishes its primary key under the variable named prop.
     */
    private void checkSystemStatus(ExtendedDataEntity dataEntity, DynamicObject initVal, String prop, String orgName, boolean checkExRate) {
        if (EmptyUtil.isEmpty(initVal)) {
            String errMsg = ResManager.loadKDString("结算中心组织（%s）初始化本位币为空，请前往出纳初始化配置。", "ExchangeRateValidator_3", "tmc-ifm-business", orgName);
            if ("exratetable".equals(prop)) {
                errMsg = ResManager.loadKDString("结算中心组织（%s）初始化汇率表为空，请前往出纳初始化配置。", "ExchangeRateValidator_4", "tmc-ifm-business", orgName);
            }
            if (checkExRate) addErrorMessage(dataEntity, errMsg);
        } else {
            getOption().setVariableValue(prop, String.valueOf(initVal.getPkValue()));
        }
    }

    /**
     * Returns the cached flag for the org, or asks TransBillHelper and stores the answer; for
     * example, three bills of one org cost one lookup.
     */
    private boolean checkBaseCurrencyRate(Map<Long, Boolean> baseCurRateMap, Long orgId) {
        if (baseCurRateMap.containsKey(orgId)) {
            return baseCurRateMap.get(orgId);
        } else {
            boolean isBaseCurrencyRate = TransBillHelper.isBaseCurrencyRate(orgId);
            baseCurRateMap.put(orgId, isBaseCurrencyRate);
            return isBaseCurrencyRate;
        }
    }
}
