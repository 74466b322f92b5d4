// Stand-in for the host platform: builds the show parameter of a list picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A picker list of {@code billFormId}: form "bos_listf7", opened modal. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
