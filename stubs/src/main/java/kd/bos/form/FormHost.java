// Stand-in for the host platform: an open form (view) that runs its plug-ins' events, driven by tests and the example.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.Query;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

/**
 * One open form. Make it with the show parameter and the plug-in instances, then open it: {@link #openNew},
 * {@link #openStored}, {@link #openList} or {@link #open}. Driver calls fire the user's actions; what the plug-ins
 * did stays readable. An exception thrown by a plug-in during a driver call is kept as the exception shown to the
 * user and ends that call.
 * A control is made as the form metadata ({@code forms.properties}: {@code <entity>.<key>=combo}, {@code image},
 * {@code label} or {@code filter:<common columns>}) says; else a BasedataEdit when the entity knows the field as a
 * reference, else a FieldEdit. List forms get a BillList "billlistap" and a FilterContainer "filtercontainerap".
 */
public class FormHost implements IFormView {

    private static final Map<String, FormHost> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static final Properties FORMS = DataStore.loadProperties("forms.properties");

    private final FormShowParameter param;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final String pageId = "page" + PAGES.incrementAndGet();
    private final AbstractFormDataModel model;
    private final IPageCache pageCache = new PageCache();
    private String entityId;
    private boolean list;
    private int depth;
    private RuntimeException shownException;
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();

    public FormHost(FormShowParameter param, AbstractFormPlugin... plugins) {
        this.param = param;
        this.list = param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null;
        this.entityId = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        this.model = new AbstractFormDataModel(new DynamicObject(DataStore.type(name(param.getFormId()))), this::firePropertyChanged);
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
            this.plugins.add(p);
        }
    }

    private static String name(String formId) {
        return formId == null ? "form" : formId;
    }

    private FormHost control(String key, Control control) {
        control.setKey(key);
        controls.put(key, control);
        return this;
    }

    // ---------------------------------------------------------------- opening

    /** A list parameter opens a list of its bill form; a bill parameter with a pk opens that stored record; else new data. */
    public FormHost open() {
        if (list) {
            return openList(entityId);
        }
        if (param instanceof BillShowParameter && !DataStore.isEmptyId(((BillShowParameter) param).getPkId())) {
            return openStored(((BillShowParameter) param).getPkId());
        }
        return openNew();
    }

    /** New empty data of the form's entity: registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public FormHost openNew() {
        return openNew(new DynamicObject(DataStore.type(name(entityId))));
    }

    /** New data given by the caller (not stored): the same events as {@link #openNew()}. */
    public FormHost openNew(DynamicObject data) {
        entityId = data.getDataEntityType().getName();
        return start(data, true);
    }

    /** A stored record of the form's entity: registerListener, afterLoadData, beforeBindData, afterBindData. */
    public FormHost openStored(Object pk) {
        DynamicObject data = DataStore.load(name(entityId), pk);
        if (data == null) {
            throw new IllegalArgumentException("no stored " + entityId + " with id " + pk);
        }
        return start(data, false);
    }

    private FormHost start(DynamicObject data, boolean created) {
        model.setDataEntity(data);
        OPEN.put(pageId, this);
        EventObject e = new EventObject(this);
        guard(() -> {
            each(p -> p.registerListener(e));
            each(p -> {
                if (created) {
                    p.afterCreateNewData(e);
                } else {
                    p.afterLoadData(e);
                }
            });
            each(p -> p.beforeBindData(e));
            each(p -> p.afterBindData(e));
        });
        return this;
    }

    /**
     * A list of the entity: registerListener, filterContainerInit (the common columns of "filtercontainerap"),
     * beforeBindData, setFilter, afterBindData. Select rows with {@code getBillList().select(pks)}.
     */
    public FormHost openList(String listEntityId) {
        list = true;
        entityId = listEntityId;
        if (!(controls.get("billlistap") instanceof BillList)) {
            control("billlistap", new BillList());
        }
        BillList billList = getBillList();
        if (billList.getEntityId() == null) {
            billList.setEntityId(listEntityId);
        }
        if (!(getControl("filtercontainerap") instanceof FilterContainer)) {
            control("filtercontainerap", new FilterContainer());
        }
        FilterContainer container = (FilterContainer) controls.get("filtercontainerap");
        model.setDataEntity(new DynamicObject(DataStore.type(name(param.getFormId()))));
        OPEN.put(pageId, this);
        EventObject e = new EventObject(this);
        guard(() -> {
            each(p -> p.registerListener(e));
            FilterContainerInitArgs init = new FilterContainerInitArgs(container, container.getCommonFilterColumns());
            eachList(p -> p.filterContainerInit(init));
            each(p -> p.beforeBindData(e));
            fireSetFilter();
            each(p -> p.afterBindData(e));
        });
        return this;
    }

    // ---------------------------------------------------------------- driver calls

    /** The user clicks a control: click on the plug-ins that listen to it (addClickListeners). */
    public void click(String key) {
        Control c = getControl(key);
        EventObject e = new EventObject(c);
        guard(() -> {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(e);
            }
        });
    }

    /** The user clicks a toolbar item: beforeItemClick, then itemClick. False when a plug-in threw. */
    public boolean itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        if (!guard(() -> each(p -> p.beforeItemClick(before)))) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey);
        return guard(() -> each(p -> p.itemClick(click)));
    }

    /**
     * The user opens the picker of a basedata field: beforeF7Select on the listeners added to its BasedataEdit. The
     * event's show parameter is the picker's ListShowParameter (its filters are what the listeners added);
     * {@link #listRecords} gives what the picker would list.
     */
    public BeforeF7SelectEvent beforeF7Select(String key) {
        Control c = getControl(key);
        String ref = model.getDataEntity().getDynamicObjectType().getRefEntity(key);
        ListShowParameter sp = ShowFormHelper.createShowListForm(ref, false);
        sp.setParentFormId(param.getFormId());
        sp.setParentPageId(pageId);
        IDataEntityProperty p = model.getDataEntity().getDynamicObjectType().getProperty(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p != null ? p : new DynamicProperty(key), sp);
        if (c instanceof BasedataEdit) {
            guard(() -> {
                for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                    l.beforeF7Select(e);
                }
            });
        }
        return e;
    }

    /** The records a list parameter would show: its bill form's stored records meeting its filters (copies). */
    public static List<DynamicObject> listRecords(ListShowParameter sp) {
        List<DynamicObject> out = new ArrayList<>();
        String entity = sp.getBillFormId();
        for (DynamicObject r : Query.find(entity, sp.getListFilterParameter().allFilters(), null, 0)) {
            out.add(DataStore.load(entity, r.getPkValue()));
        }
        return out;
    }

    /** A form this one showed closes with the data: closedCallBack on the plug-in named in its CloseCallBack. */
    public void closedCallBack(FormShowParameter shown, Object returnData) {
        CloseCallBack cb = shown.getCloseCallBack();
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb == null ? null : cb.getActionId(), returnData);
        guard(() -> {
            if (cb != null && cb.getPlugin() != null) {
                cb.getPlugin().closedCallBack(e);
            } else {
                each(p -> p.closedCallBack(e));
            }
        });
    }

    /** The list's setFilter event: its filters and order go to the list control. */
    private void fireSetFilter() {
        BillList billList = getBillList();
        SetFilterEvent e = new SetFilterEvent(billList, billList.getOrderBy());
        eachList(p -> p.setFilter(e));
        billList.setOrderBy(e.getOrderBy());
        billList.getSetFilterQFilters().clear();
        billList.getSetFilterQFilters().addAll(e.getQFilters());
    }

    /** The user opens the options of a filter column: filterColumnSetFilter; the event keeps the filters added. */
    public SetFilterEvent filterColumnSetFilter(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(filterColumn(fieldName), null);
        guard(() -> eachList(p -> p.filterColumnSetFilter(e)));
        return e;
    }

    /** The user opens the picker of a filter field: filterContainerBeforeF7Select; the event keeps the filters added. */
    public BeforeFilterF7SelectEvent filterContainerBeforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(getControl("filtercontainerap"), fieldName);
        guard(() -> eachList(p -> p.filterContainerBeforeF7Select(e)));
        return e;
    }

    private FilterColumn filterColumn(String fieldName) {
        Control c = controls.get("filtercontainerap");
        if (c instanceof FilterContainer) {
            for (FilterColumn col : ((FilterContainer) c).getCommonFilterColumns()) {
                if (fieldName.equals(col.getFieldName())) {
                    return col;
                }
            }
        }
        return new CommonFilterColumn(fieldName);
    }

    // ---------------------------------------------------------------- what the plug-ins did

    public BillList getBillList() {
        return (BillList) controls.get("billlistap");
    }

    public List<String> getTipNotifications() {
        return tips;
    }

    public List<String> getSuccessNotifications() {
        return successes;
    }

    /** The show parameters of the forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The keys given to updateView, in order. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    /** The exception a plug-in threw to the user during the last driver calls, or null. */
    public RuntimeException getShownException() {
        return shownException;
    }

    /** Enabled unless a plug-in disabled the key. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    /** Visible unless a plug-in hid the key. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isMustInput(String key) {
        Control c = controls.get(key);
        return c instanceof FieldEdit && ((FieldEdit) c).isMustInput();
    }

    /** The options given to a combo field, empty when none were. */
    public List<ComboItem> getComboItems(String key) {
        Control c = controls.get(key);
        return c instanceof ComboEdit ? ((ComboEdit) c).getComboItems() : new ArrayList<>();
    }

    /** Forgets every open form (a new session). */
    public static void closeAll() {
        OPEN.clear();
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String kind = FORMS.getProperty(entityId + "." + key, "");
            if (kind.startsWith("filter:")) {
                FilterContainer container = new FilterContainer();
                for (String column : kind.substring("filter:".length()).split(",")) {
                    container.addCommonFilterColumn(column);
                }
                c = container;
            } else if ("combo".equals(kind)) {
                c = new ComboEdit();
            } else if ("image".equals(kind)) {
                c = new Image();
            } else if ("label".equals(kind)) {
                c = new Label();
            } else {
                boolean ref = model.getDataEntity().getDynamicObjectType().getRefEntity(key) != null;
                c = ref ? new BasedataEdit() : new FieldEdit();
            }
            control(key, c);
        }
        return (T) c;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : OPEN.get(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
            parameter.setParentFormId(param.getFormId());
        }
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (a cancel stops here and gives null), then OperationServiceHelper.executeOperate on the
     * form's data (a list: the selected stored records), then afterDoOperation with the result. A form whose
     * operation succeeded shows its record as stored afterwards.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        FormOperate op = new FormOperate(operateKey, opt);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        if (!guard(() -> each(p -> p.beforeDoOperation(before))) || before.isCancel()) {
            return null;
        }
        OperationResult[] result = new OperationResult[1];
        if (!guard(() -> result[0] = OperationServiceHelper.executeOperate(operateKey, entityId, bills(), opt))) {
            return null;
        }
        if (!list && result[0] != null && result[0].isSuccess()) {
            Object pk = model.getDataEntity().getPkValue();
            DynamicObject stored = DataStore.isEmptyId(pk) ? null : DataStore.load(entityId, pk);
            if (stored != null) {
                model.setDataEntity(stored);
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result[0]);
        guard(() -> each(p -> p.afterDoOperation(after)));
        return result[0];
    }

    private DynamicObject[] bills() {
        if (!list) {
            return new DynamicObject[]{model.getDataEntity()};
        }
        List<DynamicObject> out = new ArrayList<>();
        for (ListSelectedRow row : getBillList().getSelectedRows()) {
            DynamicObject bill = DataStore.load(entityId, row.getPrimaryKeyValue());
            if (bill != null) {
                out.add(bill);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }


    // ---------------------------------------------------------------- dispatch

    private void firePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    private void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void eachList(Consumer<AbstractTmcDataBaseList> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractTmcDataBaseList) {
                event.accept((AbstractTmcDataBaseList) p);
            }
        }
    }

    /**
     * Runs a user action. An exception ends the whole action (nested calls pass it on) and is kept as the one
     * shown to the user; one that is not a business exception is also printed. False when it was thrown.
     */
    private boolean guard(Runnable action) {
        depth++;
        try {
            action.run();
            return true;
        } catch (RuntimeException e) {
            if (depth > 1) {
                throw e;
            }
            shownException = e;
            if (!(e instanceof KDException)) {
                e.printStackTrace();
            }
            return false;
        } finally {
            depth--;
        }
    }

    private static final class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }
    }
}
