// Replacement for the treasury base library: base of the treasury list plug-ins (the selected row's id).
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.DataStore;

public class AbstractTmcDataBaseList extends AbstractListPlugin {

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
