// Stand-in for the host platform: the balance rows (T_Bei_BankBalance ids) an update or rollback touched.
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BalanceUpdateArgs {

    private final List<Long> updatedBalIds;

    public BalanceUpdateArgs(Collection<Long> updatedBalIds) {
        this.updatedBalIds = new ArrayList<>(updatedBalIds);
    }

    /** The touched rows as they are now, with these columns (comma-separated names), in id order. */
    public DataSet getUpdatedBalData(String columns) {
        if (!columns.matches("\\s*\\w+\\s*(,\\s*\\w+\\s*)*")) {
            throw new IllegalArgumentException("not a column list: " + columns);
        }
        if (updatedBalIds.isEmpty()) {
            return new DataSet(new ArrayList<>());
        }
        StringJoiner marks = new StringJoiner(",");
        for (int i = 0; i < updatedBalIds.size(); i++) {
            marks.add("?");
        }
        String sql = "SELECT " + columns + " FROM T_Bei_BankBalance WHERE FId IN (" + marks + ") ORDER BY FId";
        return DB.queryDataSet("balanceupdate", DBRoute.of("tmc"), sql, updatedBalIds.toArray());
    }
}
