// Stand-in for the host platform: told after balance rows were updated or rolled back.
package kd.bos.biz.balance.model;

public interface IBalanceUpdatePlugin {

    void afterUpdate(BalanceUpdateArgs args);

    void afterRollback(BalanceUpdateArgs args);
}
