// Stand-in for the host platform: values of many entry rows, column by column in field order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        columns.add(new ArrayList<>(Arrays.asList(values)));
    }

    /** Appends one row; the values follow the field order. */
    public void addRow(Object... values) {
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).add(i < values.length ? values[i] : null);
        }
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        int n = 0;
        for (List<Object> c : columns) {
            n = Math.max(n, c.size());
        }
        return n;
    }

    public Object getValue(String field, int row) {
        List<Object> c = columns.get(fields.indexOf(field));
        return row < c.size() ? c.get(row) : null;
    }
}
