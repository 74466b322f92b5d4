/*
 * Ties the batch in-transit check to current interest: returning false searches "currentint" batch
 * bills and checks every bill.
 */
package kd.tmc.ifm.business.validator.interest;

/**
 * 批量结息单提交的时候校验有在途数据存在
 *
 */
public class CurrentIntBatchBillOnWayValidator  extends AbstractCIntBillBatchOnWayValidator {

    @Override
    public boolean isPreInt(){
        return false;
    }

}
