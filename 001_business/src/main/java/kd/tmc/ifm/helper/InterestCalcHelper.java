package kd.tmc.ifm.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 计息日期计算。
 */
public class InterestCalcHelper {

    /**
     * The begin date of the interest object's next pre-interest bill: the day after its last
     * settlement (lastintdate) or last pre-interest date (lastpreintdate), whichever is later, or its
     * start date (startintdate) when it has neither. The difference top-up way (CEBTF) counts the same:
     * its bills follow one another, or the submit on-way check would stop the next one.
     */
    public static Date getIntObjectStartPreIntDate(DynamicObject intObject) {
        Date lastDate = intObject.getDate("lastintdate");
        Date lastPreIntDate = intObject.getDate("lastpreintdate");
        if (lastPreIntDate != null && (lastDate == null || lastPreIntDate.after(lastDate))) {
            lastDate = lastPreIntDate;
        }
        // getLastDay counts days backwards, so -1 is the next day.
        return lastDate == null ? intObject.getDate("startintdate") : DateUtils.getLastDay(lastDate, -1);
    }
}
