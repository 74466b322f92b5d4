/*
 * Drives the product edit form, keeping the reference-rate picker, category combo, product term,
 * required flags and listed price consistent as fields change. registerListener hooks the
 * reference-rate F7 so that beforeF7Select can narrow the offered rates by the chosen currency and
 * term. propertyChanged clears the reference rate whenever a key field changes, then refills
 * dependent fields, and while the product is floating-rate it rebuilds the listed price string. On
 * load, the combo items and required flags are restored from the stored service category. When the
 * form is opened with pageType change, it locks core fields and copies the current values into a
 * new history-entry row.
 */
package kd.tmc.ifm.formplugin.product;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.FloatDirectionEnum;
import kd.tmc.ifm.enums.ItemCategoryEnum;
import kd.tmc.ifm.enums.ServiceCategoryEnum;

import org.apache.commons.lang3.StringUtils;

public class ProductEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * setProductTermByCategory writes these codes straight into productterm, and beforeF7Select
	 * compares the rate term with productterm, so after a category change only rates whose term
	 * equals the chosen code are offered.
	 */
	private static final String CURRENT_CODE = "-"; // 活期/协定类产品的期限用-表示
	private static final String DAY_7_CODE = "week"; // 7天
	private static final String MONTH_3_CODE = "season"; // 3个月
	private static final String YEAR_1_CODE = "oneYear"; // 一年
	private static final String YEAR_5_CODE = "fiveYear";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the referrate control is hooked, so beforeF7Select fires just for this field and
		// its switch needs no other case.
		BasedataEdit referrateF7 = this.getControl("referrate");
		referrateF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String propName = args.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
		switch (propName) {
			case "referrate":
				// Returns without adding any filter when currency or term is missing; the tip is
				// already shown and the event itself is not cancelled here.
				if(!this.checkMustInput()){
					return;
				}
				Object currency = this.getModel().getValue("currency");
				Object productterm = this.getModel().getValue("productterm");

				// Keeps only rates whose currency equals the chosen currency's primary key and
				// whose term equals productterm; the cast and getPkValue rely on checkMustInput
				// having rejected an empty currency.
				QFilter filter = new QFilter("currency", "=", ((DynamicObject) currency).getPkValue()).and("term",
						"=", productterm);
				formShowParameter.getListFilterParameter().getQFilters().add(filter);
				break;
		}
	}

	/**
	 * Currency is checked before term, so when both are empty only the currency tip is shown;
	 * returns true only when both are filled.
	 */
	private boolean checkMustInput() {
		Object currency = this.getModel().getValue("currency");
		Object productterm = this.getModel().getValue("productterm");
		if (EmptyUtil.isEmpty(currency)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“币种”。", "ProductEdit_1",
					"tmc-ifm-formplugin", new Object[0]));
			return false;
		}
		if (EmptyUtil.isEmpty(productterm)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“产品期限”。", "ProductEdit_0",
					"tmc-ifm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// 当产品小类,产品分类,产品期限,币种改变时,需要清空参考利率,重新获取
		if ("servicecategory".equals(propName) || "category".equals(propName) || "productterm".equals(propName)
				|| "currency".equals(propName)) {
			// A rate chosen under the old service category, category, term or currency may no
			// longer match the picker's filter, so it is dropped and the field redrawn.
			this.getModel().setValue("referrate", null);
			this.getView().updateView("referrate");
		}
		// Only the first change-set entry is read; this value feeds fillComboItems and
		// setProductTermByCategory below.
		Object newValue = e.getChangeSet()[0].getNewValue();
		// 当产品小类改变时, 动态设置产品分类的下拉框
		if ("servicecategory".equals(propName)) {
			fillComboItems(newValue);
			// 如果是存款类产品，挂牌金额改成必输
			if (Objects.equals(ServiceCategoryEnum.DEPOSIT.getValue(), this.getModel().getValue("servicecategory"))) {
				this.setPriceNumMustInput();
			}
		} else if ("floatrate".equals(propName)) {
			// 切换浮动利率时清空挂牌金额和挂牌利率
			this.getModel().setValue("price_num", 0);
			this.getModel().setValue("price", null);
			DynamicObject product = this.getModel().getDataEntity();
			if (!product.getBoolean("floatrate")) {
				// 非浮动利率, 挂牌金额改成必输
				setPriceNumMustInput();
			} else {
				// 浮动利率, 参考利率改成必输
				setReferateMustInput();
			}
		} else if ("category".equals(propName)) {
			this.setProductTermByCategory(newValue);
		}

		// Runs after every branch and re-reads floatrate from the entity, so the price is rebuilt
		// only while the product is floating-rate.
		DynamicObject product = this.getModel().getDataEntity();
		if (product.getBoolean("floatrate")) {
			setListPrice(propName);
		}
	}

	private void setReferateMustInput() {
		FieldEdit fieldEdit = this.getView().getControl("referrate");
		fieldEdit.setMustInput(true);
	}

	private void setPriceNumMustInput() {
		FieldEdit fieldEdit = this.getView().getControl("price_num");
		fieldEdit.setMustInput(true);
	}

	/**
	 * Maps each item category to a default term code, for example notice to week and regular to
	 * season; a category not listed leaves productterm unchanged.
	 */
	private void setProductTermByCategory(Object newValue) {
		// 如果是活期或协定，产品期限设为“-”
		if (Objects.equals(newValue, ItemCategoryEnum.CURRENT.getValue())
				|| Objects.equals(newValue, ItemCategoryEnum.AGREEMENT.getValue())) {
			this.getModel().setValue("productterm", CURRENT_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.NOTICE.getValue())) {
			this.getModel().setValue("productterm", DAY_7_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.REGULAR.getValue())) {
			// 定期，产品期限设为“3个月”
			this.getModel().setValue("productterm", MONTH_3_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.SHORT.getValue())) {
			// 短期，产品期限设为“1年”
			this.getModel().setValue("productterm", YEAR_1_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.MEDIUM_LONG.getValue())
				|| Objects.equals(newValue, ItemCategoryEnum.LONG.getValue())) {
			// 中长期/长期，产品期限设为“5年”
			this.getModel().setValue("productterm", YEAR_5_CODE);
		}
	}

	/**
	 * If the rate's number is X, direction up with 25 points gives X+25bp, and 0 points gives just
	 * X; nothing is written while referrate or floatdirection is empty.
	 */
	private void setListPrice(String propName) {
		DynamicObject product = this.getModel().getDataEntity();
		// 当参考利率,浮动方向,浮动利率,浮动基点,期限五个字段发生改变时,需要重新计算挂牌利率
		if (!(Objects.equals(propName, "referrate") || Objects.equals(propName, "floatdirection")
				|| Objects.equals(propName, "floatrate") || Objects.equals(propName, "floatpoints")
				|| Objects.equals(propName, "productterm"))) {
			return;
		}
		// 挂牌利率由：参考利率 + 浮动方向 + 浮动基点 + bp 拼接而成
		DynamicObject referRate = product.getDynamicObject("referrate");
		String floatDirection = product.getString("floatdirection");
		if (referRate != null && StringUtils.isNotEmpty(floatDirection)) {
			long floatPoints = product.getLong("floatpoints");
			String listPrice;
			// 浮动基点大于0，拼上"bp"，否则直接用参考利率
			if (floatPoints > 0) {
				// 浮动方向
				String symbol = FloatDirectionEnum.UP.getValue().equals(this.getModel().getValue("floatdirection"))
						? "+"
						: "-";
				listPrice = referRate.getString("number") + symbol + floatPoints + "bp";
			} else {
				listPrice = referRate.getString("number");
			}
			this.getModel().setValue("price", listPrice);
		}
	}

	// 填充下拉选项
	private void fillComboItems(Object newValue) {
		// Combo items change only for deposit or loan; any other value keeps the previous list.
		ComboEdit combo = this.getControl("category");
		if (Objects.equals(newValue, ServiceCategoryEnum.DEPOSIT.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToDepositComboItems());
		} else if (Objects.equals(newValue, ServiceCategoryEnum.LOAN.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToLoanComboItems());
		}
		// 动态设置产品分类的默认值
		Object serviceCategory = this.getModel().getValue("servicecategory");
		if (Objects.equals(serviceCategory, ServiceCategoryEnum.DEPOSIT.getValue())) {
			// 活期
			this.getModel().setValue("category", ItemCategoryEnum.CURRENT.getValue());
		} else if (Objects.equals(serviceCategory, ServiceCategoryEnum.LOAN.getValue())) {
			// 短期
			this.getModel().setValue("category", ItemCategoryEnum.SHORT.getValue());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A new record gets its combo list and default category from its initial service category.
		Object newValue = this.getModel().getValue("servicecategory");
		fillComboItems(newValue);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Change mode acts on the loaded record, since fillEntry copies its current values.
		setViewStyle();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 加载数据时动态设置产品分类的下拉框
		Object newValue = this.getModel().getValue("servicecategory");
		// Repeats the combo switch of fillComboItems but without resetting category, so the saved
		// category is kept.
		ComboEdit combo = this.getControl("category");
		if (Objects.equals(newValue, ServiceCategoryEnum.DEPOSIT.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToDepositComboItems());
		} else if (Objects.equals(newValue, ServiceCategoryEnum.LOAN.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToLoanComboItems());
		}

		// With no history rows, the history panel is hidden; with any rows, floatrate and
		// servicecategory are locked.
		int rowCount = this.getModel().getEntryRowCount("hist_entry");
		if (rowCount == 0) {
			// 没有调价记录的话，不显示调价记录面板
			this.getView().setVisible(false, "his_advconap");
		} else {
			// 如果已经调价过了，就不允许修改部分字段了
			this.getView().setEnable(false, "floatrate", "servicecategory");
		}
		// 产品小类为空或是存款类产品，挂牌金额改成必输
		Object serviceCategory = this.getModel().getValue("servicecategory");
		// A null service category is treated like deposit here, unlike in propertyChanged, which
		// checks only for deposit.
		if (serviceCategory == null || Objects.equals(ServiceCategoryEnum.DEPOSIT.getValue(), serviceCategory)) {
			setPriceNumMustInput();
		}
	}

	private void setViewStyle() {
		Object pageType = this.getView().getFormShowParameter().getCustomParam("pageType");
		// ProductList passes pageType change after a successful prechange; the listed fields are
		// locked and a new history row receives the snapshot.
		if (Objects.equals(pageType, "change")) {
			this.getView().setEnable(false, "name", "servicecategory", "currency", "category", "productterm",
					"floatrate");
			int newEntryRow = this.getModel().createNewEntryRow("hist_entry");
			// 将当前值填入新的调价记录
			fillEntry(newEntryRow);
		}
	}

	private void fillEntry(int newEntryRow) {
		// The data-changed flag is saved first and restored at the end, so copying values into the
		// new row does not by itself mark the form as modified.
		boolean isDataChange = this.getModel().getDataChanged();
		IDataModel model = this.getModel();
		String serviceCategory = model.getDataEntity().getString("servicecategory");
		// 按产品小类取值
		if (Objects.equals(serviceCategory, ServiceCategoryEnum.DEPOSIT.getValue())) {
			model.setValue("e_initdepositlimit", model.getValue("initdepositlimit"), newEntryRow);
			model.setValue("e_convertunit", model.getValue("convertunit"), newEntryRow);
			model.setValue("e_price_num", model.getValue("price_num"), newEntryRow);
		} else {
			model.setValue("e_floatrate", model.getValue("floatrate"), newEntryRow);
			model.setValue("e_floatdirection", model.getValue("floatdirection"), newEntryRow);
			model.setValue("e_floatpoints", model.getValue("floatpoints"), newEntryRow);
			model.setValue("e_referrate", model.getValue("referrate"), newEntryRow);
			if (!model.getDataEntity().getBoolean("floatrate")) {
				model.setValue("e_price_num", model.getValue("price_num"), newEntryRow);
			}
		}
		// These four fields are copied for every service category.
		model.setValue("e_interestratedays", model.getValue("interestratedays"), newEntryRow);
		model.setValue("e_price", model.getValue("price"), newEntryRow);
		model.setValue("e_effectivedate", model.getValue("effectivedate"), newEntryRow);
		model.setValue("e_comment", model.getValue("comment"), newEntryRow);

		this.getModel().setDataChanged(isDataChange);
	}
}
