/*
 * On submit of current interest or preint bills, compares each bill with other bills of the same
 * interest object and business type. validate returns at once when the operation carries a
 * "redwriteoffop" variable. Otherwise it calls preIntValidate for each bill and turns each
 * returned pair into a message: the tag "error" becomes an error level, and any other tag, such as
 * "warm", becomes a warning. preIntValidate runs two separate queries on ifm_currentintbill: one
 * for other bills that are not audited, and one for unfinished write-off bills whose period
 * overlaps the new begin date.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 结息单提交的时候校验有在途数据存在
 *
 */
public class CurrentIntBillOnWayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("begindate");// 计息开始日
        selector.add("enddate");// 计息结束日
        selector.add("intobject");
        selector.add("biztype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        if (getOption().getVariables().containsKey("redwriteoffop")){
            // 如果是结息单红字反冲提交，就不校验了
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentIntBill = dataEntity.getDataEntity();

            Date begindate = currentIntBill.getDate("begindate");
            Date enddate = currentIntBill.getDate("enddate");

            String biztype = currentIntBill.getString("biztype");
            // Bills of any other biztype, such as reverse preint, get no messages here.
            if (!CurrentBizTypeEnum.isCurrentInt(biztype) && !CurrentBizTypeEnum.isPreInt(biztype) ) { //针对活期普通利息单以及预提利息单
                continue;
            }
            // The id of this bill is passed on so that both queries leave the bill out of their
            // own results.
            long intobjectId = currentIntBill.getDynamicObject("intobject").getLong("id");
            long currentintpk = currentIntBill.getLong("id");
            List<Pair<String,String>> result = preIntValidate(begindate,enddate,intobjectId,currentintpk,biztype);
            for (Pair<String,String> p : result){
                addMessage(dataEntity , p.getRight(), "error".equals(p.getLeft()) ? ErrorLevel.Error : ErrorLevel.Warning);
            }
        }

    }

    /**
     * 预提校验，单张单据校验
     * @param startinstdate 起息日
     * @param endinstdate 结息日
     * @param intobjectId 计息对象
     * @param currentintpk 单据id
     * @param biztype 业务类型
     * @return 响应信息
     */
    public List<Pair<String,String>> preIntValidate(Date startinstdate, Date endinstdate,Long intobjectId,Long currentintpk,String biztype){

        List<Pair<String,String>> results = new ArrayList<>();

        // 1.判断单据是否处于未审核
        QFilter onwayStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        onwayStatusFilter.and(new QFilter("intobject", "=", intobjectId));
        onwayStatusFilter.and(new QFilter("id", "!=", currentintpk));
        onwayStatusFilter.and(new QFilter("biztype", "=", biztype));
        // Only the count matters, so a single field is selected.
        DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("ifm_currentintbill","billstatus", new QFilter[]{onwayStatusFilter});

        // Because the tag is "warm" and not "error", validate records this finding as a warning.
        if (submitInterestBills.size() >= 1){
            results.add(Pair.of("warm",ResManager.loadKDString("当前计息对象存在流程中的利息记录，请先处理。","CurrentIntBillOnWayValidator_0", "tmc-ifm-business")));
        }
        // 2.判断当前单据已存在的结息日期和新提单据的预提期间是否有发生交集
        if (EmptyUtil.isNoEmpty(startinstdate)){
            // This check runs only when startinstdate is present. endinstdate is used only in the
            // third date alternative.
            QFilter idFilter = new QFilter("id", "!=", currentintpk);
            QFilter qfilter = new QFilter("intobject", "=", intobjectId);
            // Only bills not written off or partly written off take part, so fully written-off
            // bills never trigger the error.
            qfilter.and(new QFilter("writeoffstatus", "in", Arrays.asList("no_writeoff", "part_writeoff")));
            qfilter.and(new QFilter("biztype", "=", biztype));
            // Matches bills that begin before startinstdate and end after it, or begin on it, or
            // begin after it but no later than endinstdate. Example with a new period of day 10 to
            // day 20: a bill from day 5 to day 12 matches the first case, day 10 to day 15 the
            // second, and day 18 to day 25 the third. A bill from day 1 to day 10 does not match,
            // because enddate must be strictly after startinstdate.
            QFilter dateQFilter = new QFilter("begindate", "<", startinstdate).and("enddate", ">", startinstdate)
                    .or(new QFilter("begindate", "=", startinstdate))
                    .or(new QFilter("begindate", ">", startinstdate).and("begindate", "<=", endinstdate));

            DynamicObjectCollection preintBills = QueryServiceHelper.query("ifm_currentintbill","enddate", new QFilter[]{idFilter, qfilter,dateQFilter},"enddate desc");

            // A non-zero result count adds the error, whatever the sort order of the rows.
            if (EmptyUtil.isNoEmpty(preintBills.size())) {

                results.add(Pair.of("error",ResManager.loadKDString("结息单起息日发生了变化，请在单据页面确认后提交。","CurrentIntBillOnWayValidator_1", "tmc-ifm-business")));
            }
        }

        return  results;
    }
}
