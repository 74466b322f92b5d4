// Stand-in for the host platform: a list's filter panel: its common columns and the values picked in it.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final Map<String, Object> selectedValues = new LinkedHashMap<>();

    /** The columns offered; the driver adds them before the list opens. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public FilterContainer addCommonFilterColumn(String fieldName) {
        commonFilterColumns.add(new CommonFilterColumn(fieldName));
        return this;
    }

    /** The values picked, by field name ("finorg.id"); the driver puts them. */
    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
