/*
 * Validates saving an account-based interest object: date order on first save, uniqueness against
 * stored records, the base validator's entry checks and the accounting-item row selection.
 * validateDuplicate returns true when the object is unique, so validate reports an error on false.
 * A record is a duplicate when another one shares the accounting org, interest object and
 * related-items flag and, if items are related, also the selected accounting item and detail.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.validator.intobject.IntObjectBaseSaveValidator;

public class ExtIntObjectSaveValidator extends IntObjectBaseSaveValidator {


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountorg");
        selector.add("intobject");
        selector.add("relateitem");
        selector.add("entry");
        selector.add("select");
        selector.add("asstactitem");
        selector.add("detailid");
        selector.add("startintdate");
        selector.add("lastintdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            //判断上次结息日
            DynamicObject extIntObject = BusinessDataServiceHelper.loadSingle("ifm_extintobject",
                    "id,lastintdate", new QFilter[]{new QFilter("id", "=", data.getLong("id"))});
            // Only a bill with no stored copy under its id gets the date rule; edits of saved
            // records skip it.
            if(EmptyUtil.isEmpty(extIntObject)) {
                Date startIntdate = data.getDate("startintdate");
                Date lastIntdate = data.getDate("lastintdate");
                if (lastIntdate.after(startIntdate)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期。", "ExtIntObjectSaveValidator_0", "tmc-ifm-business", new Object[0]));
                }
            }
            if (!validateDuplicate(data)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，已存在该科目的计息对象，请确认再保存。", "ExtIntObjectSaveValidator_1",
                        "tmc-ifm-business", new Object[0]));
            }
            super.validateIntEntries(extendedDataEntity);
            validateAccountEntry(extendedDataEntity, data);
        }
    }

    /**
     * Requires exactly one selected row carrying a detailid when items are related and rows exist;
     * zero selected rows and several selected rows each get their own message.
     */
    private void validateAccountEntry(ExtendedDataEntity extendedDataEntity, DynamicObject extIntObject) {
        DynamicObjectCollection entry = extIntObject.getDynamicObjectCollection("entry");
        boolean relateItem = extIntObject.getBoolean("relateitem");
        if(EmptyUtil.isEmpty(entry) || !relateItem){ //核算项目分录为空 或者 不关联核算项目时不校验
            return;
        }

        List<DynamicObject> selectDetails = entry.stream().filter(v -> v.getBoolean("select")).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(selectDetails)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择核算项目类型。", "ExtIntObjectSaveValidator_2", "tmc-ifm-business", new Object[0]));
        } else if (selectDetails.size() > 1) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算项目类型分录只能选择一个。", "ExtIntObjectSaveValidator_3", "tmc-ifm-business", new Object[0]));
        } else {
            DynamicObject selectDetail = selectDetails.get(0);
            if(EmptyUtil.isEmpty(selectDetail.get("detailid"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择核算项目。", "ExtIntObjectSaveValidator_4", "tmc-ifm-business", new Object[0]));
            }
        }
    }

    private boolean validateDuplicate(DynamicObject extIntObject) {
        Object accountOrgId = extIntObject.getDynamicObject("accountorg").getPkValue(); //核算组织
        DynamicObject intObject = extIntObject.getDynamicObject("intobject");
        // Without an interest object no query is run and the object counts as unique.
        if (EmptyUtil.isEmpty(intObject)) {
            return true;
        }
        Object intObjectId = intObject.getPkValue(); //计息对象
        boolean relateItem = extIntObject.getBoolean("relateitem");
        DynamicObjectCollection entry = extIntObject.getDynamicObjectCollection("entry"); //核算项目分录

        // Candidates share the accounting org, interest object and related-items flag, and exclude
        // this record's own id.
        DynamicObject[] duplicateObjs = TmcDataServiceHelper.load("ifm_extintobject",
                "org,accountorg,intobject,relateitem,entry,entry.select,entry.asstactitem,entry.detailid",
                new QFilter[]{
                        new QFilter("accountorg", "=", accountOrgId),
                        new QFilter("intobject", "=", intObjectId),
                        new QFilter("relateitem", "=", relateItem),
                        new QFilter("id", "!=", extIntObject.getPkValue())
                });
        if (EmptyUtil.isEmpty(duplicateObjs)) {
            return true;
        }

        // With items unrelated or no rows on this bill, any candidate is a duplicate.
        if (!relateItem || EmptyUtil.isEmpty(entry)) { //不关联核算项目
            return false;
        }

        List<DynamicObject> selectDetails = entry.stream().filter(v -> v.getBoolean("select")).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(selectDetails)) {  //没有选择核算对象也唯一。
            return true;
        }
        // Only the first selected row is compared; validateAccountEntry separately reports a
        // selection of more than one row.
        DynamicObject selectEntry = selectDetails.get(0);
        long assItemId = selectEntry.getDynamicObject("asstactitem").getLong("id"); //核算项目
        long detailId = selectEntry.getLong("detailid");
        for (DynamicObject duplicateObj : duplicateObjs) {
            List<DynamicObject> duplicateEntry = duplicateObj.getDynamicObjectCollection("entry").stream()
                    .filter(v -> v.getBoolean("select")).collect(Collectors.toList());
            // A stored record with no selected row cannot clash with this one's selection.
            if(EmptyUtil.isEmpty(duplicateEntry)){ //重复的单据没有选中的分录，唯一。
                continue;
            }
            // The row selected on the stored record is compared.
            DynamicObject duplicateRow = duplicateEntry.get(0);
            long duplicateAssItemId = duplicateRow.getDynamicObject("asstactitem").getLong("id");
            long duplicateDetailId = duplicateRow.getLong("detailid");
            // Both the item and the detail must match: item 5 with detail 9 against a stored 5 and
            // 9 is a duplicate, while 5 and 8 moves on to the next candidate.
            if (assItemId == duplicateAssItemId && detailId == duplicateDetailId) {
                return false;
            }
        }
        // No candidate had a matching selected row, so the object is unique.
        return true;
    }
}
