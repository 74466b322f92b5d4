// Stand-in for the host platform: one row of a DataSet; column names match without regard to case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.orm.DataStore;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : DataStore.toLong(v);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : DataStore.toBigDecimal(v);
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Date ? (Date) v : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
