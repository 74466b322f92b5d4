// Replacement for the treasury base library: base of the treasury list plug-ins: the list and filter-panel events (no-op), the selected row's id.
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;

public class AbstractTmcDataBaseList extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The pk of the first row selected in the list control "billlistap", or null when none is. */
    public Long getSelectedId() {
        BillList list = getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (rows == null || rows.isEmpty() || rows.get(0).getPrimaryKeyValue() == null) {
            return null;
        }
        return DataStore.toLong(rows.get(0).getPrimaryKeyValue());
    }
}
