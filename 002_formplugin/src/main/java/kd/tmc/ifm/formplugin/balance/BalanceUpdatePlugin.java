/*
 * Balance-update hook that runs after balance records in T_Bei_BankBalance are updated or rolled
 * back. For each affected row it rebuilds FAmount from FLstBalance plus credits minus debits. It
 * then sets the row's available and frozen balances from the account's total frozen amount on the
 * row's business date. Only afterUpdate may first rewrite FLstBalance from queryLstBalance. The
 * ids of all touched rows go out in one message published inside the database transaction, on
 * tmc.innerbal_queue or, if that publisher can't be created, on innerbal_queue.
 */
package kd.tmc.ifm.formplugin.balance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAcctFrozenHelper;
import kd.tmc.ifm.mservice.balance.IInnerAcctBalance;
import kd.tmc.ifm.mservice.factory.InnerAcctBalanceFactory;

/**
 * @Description: 内部账户余额更新
 *
 */
public class BalanceUpdatePlugin extends AbstractFormPlugin implements IBalanceUpdatePlugin {

    private static final Log logger = LogFactory.getLog(BalanceUpdatePlugin.class);

    private static final String UPDATE_LSTBALANCE_SQL = "UPDATE T_Bei_BankBalance SET FLstBalance = ? WHERE FId = ?";

    /**
     * Available balance is FAmount minus frozen, floored at zero, and FFreezeBalance stores the
     * frozen amount itself. For example, FAmount 100 and frozen 30 gives available 70; frozen 150
     * gives available 0 and freeze 150. The frozen amount fills three of the four placeholders.
     */
    private static final String UPDATE_VALIBALANCE_NEW_SQL = "UPDATE T_Bei_BankBalance SET FValiBalance = (case when FAmount-?>0 then FAmount-? else 0 end), FFreezeBalance = ? WHERE FId = ?";

    /**
     * Used when nothing is frozen: the whole FAmount is available and the freeze is zero.
     */
    private static final String UPDATE_VALIBALANCE_SQL = "UPDATE T_Bei_BankBalance SET FValiBalance = FAmount, FFreezeBalance = 0 WHERE FId = ?";

    /**
     * Also stamps fmodifytime with the time of the update.
     */
    private static final String UPDATE_BALANCE_SQL = "UPDATE T_Bei_BankBalance SET FAmount = FLstBalance + FCreditAmount - FDebitAmount, fmodifytime=?  where Fid =? ";

    @Override
    public void afterUpdate(BalanceUpdateArgs args) {
        // A set, so several rows with the same id yield one id in the message.
        Set<Long> idSet = new HashSet<Long>(2);
        DataSet ds = this.queryBalanceData(args);
        while (ds.hasNext()) {
            Row row = ds.next();
            Long id = row.getLong("Fid");
            BigDecimal lstBalance = this.queryLstBalance(row);
            // FLstBalance is written before updateBalance because the FAmount formula reads
            // FLstBalance.
            if(EmptyUtil.isNoEmpty(lstBalance)){
                this.updateLstBalance(id, lstBalance);
            }
            //更新余额
            this.updateBalance(id);
            // Must follow updateBalance, since the available-balance SQL reads the freshly
            // computed FAmount.
            this.updateValidBalance(row);
            idSet.add(id);
        }
        ds.close();
        //发送余额重算消息
        this.sendRecalMessage(idSet);
    }


    @Override
    public void afterRollback(BalanceUpdateArgs args) {
        // Same steps as afterUpdate, except FLstBalance is left as stored.
        Set<Long> idSet = new HashSet<Long>(2);
        DataSet ds = this.queryBalanceData(args);
        while (ds.hasNext()) {
            Row row = ds.next();
            Long id = row.getLong("Fid");
            // UPDATE T_Bei_BankBalance SET FAmount = FLstBalance + FCreditAmount - FDebitAmount
            this.updateBalance(id);
            this.updateValidBalance(row);
            idSet.add(id);
        }
        ds.close();
        this.sendRecalMessage(idSet);
    }

    private void sendRecalMessage(Set<Long> ids) {
        MessagePublisher pub = null;
        try {
            // If creating the publisher for tmc.innerbal_queue throws a KDException, it is logged
            // and the innerbal_queue publisher is used instead.
            pub = MQFactory.get().createSimplePublisher("tmc", "tmc.innerbal_queue");
        } catch (KDException e) {
            logger.warn("tmc.innerbal_queue:", e);
            pub = MQFactory.get().createSimplePublisher("tmc", "innerbal_queue");
        }
        try {
            // Publishes the id set through the transaction-bound publish on the TMC route; the
            // finally block closes the publisher even if publishing throws.
            pub.publishInDbTranscation(DBRouteConst.TMC.getRouteKey(), ids);
        } finally {
            pub.close();
        }
    }

    private DataSet queryBalanceData(BalanceUpdateArgs args) {
        // Columns read by later steps; credit and debit amounts aren't fetched because the update
        // SQL reads them directly.
        return args.getUpdatedBalData("Fid,FCompanyId,FAccountBankId,FCurrencyId,FBizDate,FAmount,FLstBalance");
    }

    private BigDecimal queryLstBalance(Row row) {
        BigDecimal lstBalance = row.getBigDecimal("FLstBalance");
        if (EmptyUtil.isNoEmpty(lstBalance)) {
            return BigDecimal.ZERO;
        }
        // This path asks the inner account balance service for the balance of the row's account
        // and currency on its business date.
        Long innerAcctId = row.getLong("FAccountBankId");
        Long currencyId = row.getLong("FCurrencyId");
        Date bizDate = row.getDate("FBizDate");
        IInnerAcctBalance service = InnerAcctBalanceFactory.getService();
        return service.queryBalance(innerAcctId, currencyId, bizDate);
    }

    private void updateLstBalance(Long id, BigDecimal lstBalance) {
        DB.update(DBRouteConst.TMC, UPDATE_LSTBALANCE_SQL, new Object[] {lstBalance, id});
    }

    /**
     * 余额表更新余额 FLstBalance + FCreditAmount - FDebitAmount
     *
     * @param id 余额记录ID
     */
    private void updateBalance(Long id) {
        DB.update(DBRouteConst.TMC, UPDATE_BALANCE_SQL, new Object[] {new Date(),id});
    }

    /**
     * 更新可用余额
     *
     */
    private void updateValidBalance(Row row) {
        this.updateValidBalanceByFrozenAmount(row);
    }

    /**
     * 更新可用余额
     *
     */
    private void updateValidBalanceByFrozenAmount(Row row){
        Long accountBankId = row.getLong("FAccountBankId");
        Long id = row.getLong("FId");
        // Total frozen amount for the row's account as of the row's business date.
        BigDecimal frozenAmount = InnerAcctFrozenHelper.getTotalFrozenAmountByAcctBankId(accountBankId, row.getDate("FBizDate"));
        // A total of zero or below resets the row to fully available; for example, a total of 0
        // leaves FValiBalance equal to FAmount.
        if (frozenAmount.compareTo(BigDecimal.ZERO) <= 0){
            DB.update(DBRouteConst.TMC, UPDATE_VALIBALANCE_SQL, new Object[] {row.getLong("Fid")});
            return;
        }
        DB.update(DBRouteConst.TMC, UPDATE_VALIBALANCE_NEW_SQL,
                new Object[] {frozenAmount, frozenAmount, frozenAmount, id});
    }

}
