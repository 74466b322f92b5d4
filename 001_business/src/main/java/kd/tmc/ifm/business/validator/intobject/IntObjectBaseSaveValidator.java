/*
 * Common part of the save validators for interest objects. getSelector adds the date and rate-row
 * fields that the check reads, and subclasses call validateIntEntries for each entity; problems
 * are added as error messages on that entity rather than thrown.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * @Description 计息对象保存校验的公共部分：计息期间与存款利率配置（按金额分段）
 */
public abstract class IntObjectBaseSaveValidator extends AbstractTmcBizOppValidator {

    private static final int MIN_RATE_ROWS = 2;

    private static final int MAX_RATE_ROWS = 10;

    @Override
    public List<String> getSelector() {
        // The fields are added to the parent's selector list so the loaded entities carry what
        // validateIntEntries reads.
        List<String> selector = super.getSelector();
        selector.add("startintdate");
        selector.add("endintdate");
        selector.add("depositentry");
        selector.add("beginvalue");
        selector.add("endvalue");
        return selector;
    }

    /**
     * The interest end date (endintdate) may not be before the start date (startintdate). The
     * deposit rate setting (depositentry), when filled, has 2 to 10 rows; each row's endvalue
     * exceeds its beginvalue and stays below the next row's endvalue; only the last row may leave
     * endvalue open. The first problem of each kind is reported.
     */
    protected void validateIntEntries(ExtendedDataEntity extendedDataEntity) {
        DynamicObject intObject = extendedDataEntity.getDataEntity();
        Date startDate = intObject.getDate("startintdate");
        Date endDate = intObject.getDate("endintdate");
        // If either date is empty the comparison is skipped, and equal dates pass because only
        // before() raises the error.
        if (startDate != null && endDate != null && endDate.before(startDate)) {
            addErrorMessage(extendedDataEntity, IfmBizResource.getCalIntEndDateBeforeStartIntDate());
        }
        DynamicObjectCollection rateRows = intObject.getDynamicObjectCollection("depositentry");
        if (rateRows.isEmpty()) {
            return;
        }
        // Each count error returns at once, so the row checks below run only for 2 to 10 rows.
        if (rateRows.size() < MIN_RATE_ROWS) {
            addErrorMessage(extendedDataEntity, IfmBizResource.getIntAtLeast2RowTip());
            return;
        }
        if (rateRows.size() > MAX_RATE_ROWS) {
            addErrorMessage(extendedDataEntity, IfmBizResource.getIntAtMost10RowTip());
            return;
        }
        for (int i = 0; i < rateRows.size(); i++) {
            DynamicObject row = rateRows.get(i);
            // lastRow marks the only row allowed to leave endvalue open.
            boolean lastRow = i == rateRows.size() - 1;
            if (EmptyUtil.isEmpty(row.get("endvalue"))) {
                if (!lastRow) {
                    // The row number passed is the zero-based index i, so a problem on the first
                    // row passes 0.
                    addErrorMessage(extendedDataEntity, IfmBizResource.getDepEndIsNUllTip(
                            ResManager.loadKDString("存款", "IntObjectBaseSaveValidator_0", "tmc-ifm-business"), i));
                    return;
                }
                continue;
            }
            // Example: beginvalue 100 with endvalue 100 fails because compareTo gives 0, while
            // endvalue 100.01 passes.
            if (row.getBigDecimal("endvalue").compareTo(row.getBigDecimal("beginvalue")) <= 0) {
                addErrorMessage(extendedDataEntity, IfmBizResource.getLessThanDepBeginTip());
                return;
            }
            DynamicObject nextRow = lastRow ? null : rateRows.get(i + 1);
            // An open endvalue on the next row is not compared here; it passes only when that next
            // row is the last. Example: ends of 500 then 500 fail, 500 then 800 pass.
            if (nextRow != null && EmptyUtil.isNoEmpty(nextRow.get("endvalue"))
                    && row.getBigDecimal("endvalue").compareTo(nextRow.getBigDecimal("endvalue")) >= 0) {
                addErrorMessage(extendedDataEntity, IfmBizResource.getGreatThanNextDepEndTip());
                return;
            }
        }
    }
}
