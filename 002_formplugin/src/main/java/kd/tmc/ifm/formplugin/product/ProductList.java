/*
 * Lists products sorted by effective date, adds a filter built from products' currency values when
 * a currency column filter is used, and opens the change form after a prechange operation.
 * filterColumnSetFilter appends the id-in filter that getFilter builds. afterDoOperation opens the
 * selected product in a new tab with pageType change, which ProductEdit reads to enter change
 * mode.
 */
package kd.tmc.ifm.formplugin.product;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

public class ProductList extends AbstractTmcDataBaseList {

	public void setFilter(SetFilterEvent e) {
		e.setOrderBy("effectivedate asc");
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
		// Only column filters on a currency sub-field get the extra filter.
		if(StringUtils.startsWith(filterCol.getFieldName(), "currency.")) {
			args.getQFilters().add(getFilter("currency","currency.id"));
		}
	}
	
	private QFilter getFilter(String selectProperty, String filterProperty) {
		// Queries ifm_product rows whose currency.id is not 0 and selects their currency value.
		DynamicObjectCollection load = QueryServiceHelper.query("ifm_product", selectProperty,
				new QFilter(filterProperty, "!=", 0).toArray());
		// Rows with an empty currency value are dropped, duplicates collapse in the set, and an
		// empty set still produces an in-filter.
		Set<Long> ids = load.stream().filter(v->EmptyUtil.isNoEmpty(v.get(selectProperty))).map(d->d.getLong(selectProperty)).collect(Collectors.toSet());
		return new QFilter("id","in",ids);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Only a successful prechange opens the form; pkId is the selected row's id.
		if (Objects.equals(operateKey, "prechange") && args.getOperationResult().isSuccess()) {
			BaseShowParameter parameter = new BaseShowParameter();
			Long pkId = this.getSelectedId();
			parameter.setCustomParam("pageType", "change");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setAppId("ifm");
			parameter.setFormId("ifm_product");
			parameter.setPkId(pkId);
			this.getView().showForm(parameter);
		}
	}
}
