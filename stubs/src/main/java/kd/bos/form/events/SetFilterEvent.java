// Stand-in for the host platform: filters (and order) are being set for a list or for one filter column.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qfilters = new ArrayList<>();
    private String orderBy;

    /** @param source the list control (list filter) or the filter column (column filter) */
    public SetFilterEvent(Object source, String orderBy) {
        super(source);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qfilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
