/*
 * Checks a current-interest or accrual bill against other bills on the same interest object before
 * an operation. validate skips everything during a red write-off. Otherwise it reads the dates,
 * interest object and id of each qualifying bill and calls preIntValidate, which runs two queries
 * and returns (level, message) pairs. validate then turns each pair into a message on that bill,
 * and getSelector adds the fields validate reads.
 */
package kd.tmc.ifm.business.validator.preint;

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

public class CurrentPreIntBillOnWayValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("begindate");
		selector.add("enddate");
		selector.add("intobject");
		selector.add("biztype");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		//红冲不走在途校验
		if(getOption().getVariables().containsKey("redwriteoffop")){
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject currentIntBill = dataEntity.getDataEntity();
			Date begindate = currentIntBill.getDate("begindate");
			Date enddate = currentIntBill.getDate("enddate");
			String biztype = currentIntBill.getString("biztype");
			if (!CurrentBizTypeEnum.isCurrentInt(biztype) && !CurrentBizTypeEnum.isPreInt(biztype)) {
				continue;
			}
			long intobjectId = currentIntBill.getDynamicObject("intobject").getLong("id");
			long currentintpk = currentIntBill.getLong("id");

			List<Pair<String,String>> result = this.preIntValidate(begindate,enddate,intobjectId,currentintpk,biztype);
			for(Pair<String,String> p:result){
				// Only the left value "error" maps to ErrorLevel.Error; any other value, such as
				// the "warm" used by preIntValidate, gives a warning.
				this.addMessage(dataEntity,p.getRight(),"error".equals(p.getLeft())?ErrorLevel.Error:ErrorLevel.Warning);
			}
		}
	}
	/**
	 * Returns an empty list when neither query matches. Both queries exclude the current bill by
	 * its id and require the same interest object and biztype.
	 */
	public List<Pair<String,String>> preIntValidate(Date startinstdate,Date endinstdate,Long intobjectId,Long currentintpk,String biztype){
		List<Pair<String,String>> results = new ArrayList<>();
		QFilter onwayStatusFilter = new QFilter("billstatus","!=", BillStatusEnum.AUDIT.getValue()); //1.同一计息对象存在其他未审核的同类利息单
		onwayStatusFilter.and(new QFilter("intobject","=", intobjectId));
		onwayStatusFilter.and(new QFilter("id","!=", currentintpk));
		onwayStatusFilter.and(new QFilter("biztype","=", biztype));
		DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("ifm_currentintbill",
				"billstatus", new QFilter[] { onwayStatusFilter });
		if (submitInterestBills.size() >= 1) {
			results.add(Pair.of("warm", ResManager.loadKDString("当前计息对象存在流程中的利息记录，请先处理",
					"CurrentPreIntBillOnWayValidator_0", "tmc-ifm-business")));
		}

		// The overlap query runs only when a start date is present. Example: for a current range
		// from day 10 to day 20, an accrual bill from day 5 to day 12 matches the first date
		// condition, one starting on day 15 matches the last, and one starting on day 25 matches
		// none.
		if(EmptyUtil.isNoEmpty(startinstdate)) {
			QFilter idFilter = new QFilter("id","!=", currentintpk);
			QFilter qfilter = new QFilter("intobject","=", intobjectId); // 计息对象
			qfilter.and(new QFilter("writeoffstatus", "in", Arrays.asList("no_writeoff", "part_writeoff")));// 预提单未完全冲销
			qfilter.and(new QFilter("biztype","=", biztype));
			QFilter dateQFilter = new QFilter("begindate", "<", startinstdate).and("enddate", ">", startinstdate)// 当前起息日落在其他单据的计息区间内
					.or(new QFilter("begindate", "=", startinstdate))  // 其他单据的起息日与当前起息日相同
					.or(new QFilter("begindate", ">", startinstdate).and("begindate", "<=", endinstdate)); // 其他单据的起息日落在当前单据的计息区间内
			DynamicObjectCollection preintBills = QueryServiceHelper.query("ifm_preintbill_bank", "enddate", new QFilter[]{idFilter, qfilter, dateQFilter}, "enddate desc");
			// The rows are only counted, so the enddate column and its descending order do not
			// affect the result; a found overlap gives an error rather than a warning.
			if (EmptyUtil.isNoEmpty(preintBills.size())) {
				results.add(Pair.of("error", ResManager.loadKDString("预提单起息日发生了变化，请在单据页面确认后提交。",
						"CurrentPreIntBillOnWayValidator_1", "tmc-ifm-business")));
			}
		}
		return results;
	}

}
