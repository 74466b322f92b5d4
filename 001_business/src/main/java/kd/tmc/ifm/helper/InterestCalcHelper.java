package kd.tmc.ifm.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.PreIntWayEnum;

/**
 * 计息日期计算。
 */
public class InterestCalcHelper {

    /**
     * The begin date of the interest object's next pre-interest bill: the day after its last
     * settlement (lastintdate) or last pre-interest date (lastpreintdate), whichever is later, or its
     * start date (startintdate) when it has neither. Under the difference top-up way (CEBTF) of its
     * settlement centre each pre-interest bill replaces the earlier ones, so it starts the day after
     * the last settlement.
     */
    public static Date getIntObjectStartPreIntDate(DynamicObject intObject) {
        Date lastDate = intObject.getDate("lastintdate");
        Date lastPreIntDate = intObject.getDate("lastpreintdate");
        boolean topUp = StringUtils.equals(PreIntWayEnum.CEBTF.getValue(),
                SettleIntWriteOffHelper.getPreIntWay(intObject.getDynamicObject("settlecenter")));
        if (!topUp && lastPreIntDate != null && (lastDate == null || lastPreIntDate.after(lastDate))) {
            lastDate = lastPreIntDate;
        }
        // getLastDay counts days backwards, so -1 is the next day.
        return lastDate == null ? intObject.getDate("startintdate") : DateUtils.getLastDay(lastDate, -1);
    }
}
