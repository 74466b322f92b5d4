/*
 * Lists last month's inner-account debit transactions whose debit amount is above
 * LargeFundMonitorProp.MILLION in the form's "entryentity" grid. Only rows sourced from
 * "ifm_transhandlebill" and booked at settlement centers the current user is authorized for are
 * included. The grid is filled once when the form creates its new data, and again on every
 * "btn_refresh" click. Matching rows are collected into a TableValueSetter and written to the grid
 * in one batch.
 */
package kd.tmc.ifm.formplugin.home;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.model.LargeFundMonitorProp;

public class LargeFundMonitorPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_refresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("btn_refresh".equals(key)) {
            // refreshData only adds rows and never removes any, so the grid is cleared first;
            // without this each refresh would append a second copy of the result.
            this.getModel().getEntryEntity("entryentity").clear();
            refreshData();
            // The notification shows whether or not any rows matched.
            getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "LargeFundMonitorPlugin_0", "tmc-ifm-formplugin", new Object[0]));
        }
    }

    /**
     * 查询近一个月内部账户的大额借方交易明细并填充到分录
     */
    private void refreshData(){
        String appId = this.getView().getFormShowParameter().getAppId();
        // 当前用户有权限的已登记结算中心
        List<Long> ids = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId(), appId, "ifm_transdetail", "47150e89000000ac");
        // 一个月前的日期
        Date lastMonth = DateUtils.getDataFormat(DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1), true );
        // 今天的日期
        Date currentDate = DateUtils.getDataFormat(DateUtils.getCurrentDate(), false);
        // The filter keeps inner-account rows from the authorized centers, dated from the start of
        // the one-month-back day to today, with a debit above the threshold and raised by a
        // transfer handling bill.
        QFilter qFilter = new QFilter("accountbank.acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue())
                .and("bank.id", "in", ids).and("bizdate", ">=", lastMonth).and("bizdate", "<=", currentDate)
                .and("debitamount", ">", LargeFundMonitorProp.MILLION).and("sourcebilltype", "=", "ifm_transhandlebill");
        // The query sorts by bizdate descending, so the newest transactions come first in the
        // grid; the selected field names match the six entry fields added below.
        DataSet dataSet = QueryServiceHelper.queryDataSet("largfundmonitor", "ifm_transdetail", "bizdate,currency,debitamount,oppunit,oppbank,description", qFilter.toArray(), "bizdate desc");
        // 存储数据
        TableValueSetter vs = new TableValueSetter();
        // The order of these addField calls must match the position of each value in the addRow
        // arrays below; the nth value fills the nth field.
        vs.addField("bizdate");
        vs.addField("currency");
        vs.addField("debitamount");
        vs.addField("oppunit");
        vs.addField("oppbank");
        vs.addField("description");

        Iterator<Row> iterator = dataSet.iterator();
        int rowCount = 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            vs.addRow(new Object[]{
                        row.getDate("bizdate"),
                        row.get("currency"),
                        row.getBigDecimal("debitamount"),
                        row.getString("oppunit"),
                        row.getString("oppbank"),
                        row.get("description")
                    });
            rowCount++;
        }
        // The DataSet is closed once iteration is done so its query resources are released.
        dataSet.close();

        // When nothing matched, no batch is created and the grid stays empty, since it was either
        // just created or just cleared.
        if (rowCount > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The batch insert sits between beginInit and endInit on the concrete form model, and
            // the two calls must stay paired.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
        }
    }
}
