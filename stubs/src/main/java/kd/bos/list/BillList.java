// Stand-in for the host platform: the list control of a list form: entity, filter, order, selection, refreshes.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.DataStore;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private String entityId;
    private String orderBy;
    private QFilter filter;
    private final List<QFilter> setFilterQFilters = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The filter a plug-in set on the list (the last one wins). */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filters added by plug-ins in the list's setFilter event (host side). */
    public List<QFilter> getSetFilterQFilters() {
        return setFilterQFilters;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Driver: selects the rows with these pks. */
    public void select(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        selectedRows = rows;
    }

    public void refreshData() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** The records the list shows now: stored records of the entity meeting every filter, in the list's order. */
    public List<DynamicObject> getListRecords() {
        List<QFilter> all = new ArrayList<>(setFilterQFilters);
        if (filter != null) {
            all.add(filter);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : Query.find(entityId, all.toArray(new QFilter[0]), orderBy, 0)) {
            out.add(DataStore.load(entityId, r.getPkValue()));
        }
        return out;
    }
}
