/*
 * Prepares payment bills on submit. It adds the cross-border payment fields to the loaded
 * selector. For each bill it builds a fresh visibility map. For cross-border bills, it looks up
 * the bill's cross-transaction type and nulls every field that the type marks as not visible,
 * noting the visibility of reccountry, recprovince and reccity. It then fills those three
 * receiving fields from the payee bank wherever they were not marked visible, so non-cross-border
 * bills always get them from the bank.
 */
package kd.tmc.ifm.business.opservice.crosspay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class CrossPaySubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // These fields must be loaded, or process and clearHideInfo would read and clear
        // properties absent from the entity.
        selector.add("iscrosspay");
        selector.add("crosstrantype");
        selector.add("recaddress");
        selector.add("paymentterm");
        selector.add("recemail");
        selector.add("reccountry");
        selector.add("recprovince");
        selector.add("reccity");
        selector.add("recbankaddress");
        selector.add("recswiftcode");
        selector.add("recroutingnum");
        selector.add("recothercode");
        selector.add("instructmsg");
        selector.add("auditparam");
        selector.add("transtypes");
        selector.add("paymethod");
        selector.add("serlevel");
        selector.add("checktype");
        selector.add("sendway");
        selector.add("checkuse");
        selector.add("settlementmethod");
        selector.add("mobile");
        selector.add("paymentfps");
        selector.add("paymentareacode");
        selector.add("inforpayment");
        selector.add("informrecemail");
        selector.add("proxybebank");
        selector.add("proxybebankname");
        selector.add("proxybebanksc");
        selector.add("proxybebankad");
        selector.add("proxybebankcountry");
        selector.add("proxybebankactno");
        selector.add("proxybebankactname");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            boolean isCrossPay = dataEntity.getBoolean("iscrosspay");
            // A new map per bill keeps one bill's visibility settings from affecting the next.
            Map<String,Boolean> recInfoViewMap = new HashMap<>();
            if (isCrossPay) {
                // 清理隐藏数据
                clearHideInfo(dataEntity,recInfoViewMap);
            }
            // 收款信息反写
            defaultRecInfo(dataEntity,recInfoViewMap);
        }
    }

    private void clearHideInfo(DynamicObject dataEntity,Map<String,Boolean> recInfoViewMap) {
        DynamicObject crossTranType = dataEntity.getDynamicObject("crosstrantype");
        if (null == crossTranType) {
            return;
        }
        // The reference on the bill lacks the field entries, so the full type is reloaded to read
        // them.
        crossTranType = TmcDataServiceHelper.loadSingle(crossTranType.getPkValue(), "bei_crosstrantype");
        DynamicObjectCollection entries = crossTranType.getDynamicObjectCollection("entry");
        Map<String,String> fieldsMap = this.getFieldMap(dataEntity);
        for (DynamicObject entry : entries) {
            String fieldKey = entry.getString("fieldkey");
            // The type's key transtype corresponds to the bill field transtypes.
            fieldKey = "transtype".equals(fieldKey) ? "transtypes" : fieldKey;
            // Entries naming a field the bill does not have are ignored.
            if (!fieldsMap.containsKey(fieldKey)) {
                continue;
            }
            // Example: entry reccity with issee false records reccity=false and nulls reccity;
            // defaultRecInfo then refills it from the bank's city.
            boolean issee = entry.getBoolean("issee");
            List<String> recInfos = Arrays.asList("reccountry","recprovince","reccity");
            if (recInfos.contains(fieldKey)) {
                recInfoViewMap.put(fieldKey,issee);
            }
            if (!issee) {
                dataEntity.set(fieldKey,null);
            }
        }
    }

    /**
     * Flattens head fields and entry-row fields into one map of names, valued head or entry. If a
     * name appears in both, the later put wins.
     */
    private Map<String,String> getFieldMap(DynamicObject info) {
        Map<String,String> fieldMap = new HashMap<>();
        DataEntityPropertyCollection properties = info.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp p = (EntryProp)property;
                DataEntityPropertyCollection entryProps =
                        p.getDynamicCollectionItemPropertyType().getProperties();
                entryProps.forEach(prop -> fieldMap.put(prop.getName(), "entry"));
            } else {
                fieldMap.put(property.getName(),"head");
            }
        }
        return fieldMap;
    }

    private void defaultRecInfo(DynamicObject info,Map<String,Boolean> recInfoViewMap) {
        DynamicObject payeeBank = info.getDynamicObject("payeebank");
        if (null != payeeBank) {
            payeeBank = TmcDataServiceHelper.loadSingleFromCache(payeeBank.getPkValue(), "bd_bebank");
            // A null value means the type did not configure this field, which is treated the same
            // as not visible.
            Boolean isShow = recInfoViewMap.get("reccountry");
            // reccountry is left unchanged when the bank has no country.
            if ((null == isShow || !isShow) && null != payeeBank.getDynamicObject("country")) {
                // Country is stored as the bank country's primary key, while province and city
                // below are stored as names.
                info.set("reccountry",payeeBank.getDynamicObject("country").getPkValue());
            }
            DynamicObject city = payeeBank.getDynamicObject("city");
            isShow = recInfoViewMap.get("recprovince");
            if (null == isShow || !isShow) {
                // Falls back to the city name when the bank has no province; if both are missing,
                // recprovince keeps its value.
                DynamicObject province = payeeBank.getDynamicObject("province");
                if (null != province) {
                    info.set("recprovince", province.getString("name"));
                } else if (null != city){
                    info.set("recprovince",city.getString("name"));
                }
            }
            isShow = recInfoViewMap.get("reccity");
            // reccity is overwritten only when the bank has a city.
            if ((null == isShow || !isShow) && null != city) {
                info.set("reccity",city.getString("name"));
            }
        }
    }
}
