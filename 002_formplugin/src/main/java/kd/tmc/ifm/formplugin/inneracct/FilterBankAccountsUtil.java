package kd.tmc.ifm.formplugin.inneracct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

/**
 * 内部账户关联银行账户：可选银行账户的过滤条件
 */
public class FilterBankAccountsUtil {

    /**
     * The bd_accountbanks that may be related to the inner account: accounts of the inner account's
     * company (its opening org when it has no company), not closed, not standing for another inner
     * account and not related to another inner account. The accounts already related stay in the
     * list whatever their state, so that the picker can show them as selected.
     */
    public static QFilter getBankAccountsFilter(DynamicObject innerAccount, List<Long> currentRelBankAcctIds) {
        long innerAcctId = innerAccount.getLong("id");
        long companyId = innerAccount.getLong("company");
        if (companyId == 0L) {
            companyId = innerAccount.getLong("openorg");
        }
        QFilter filter = new QFilter("company", "=", companyId);
        filter.and(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
        // An account whose inneracct is set stands for that inner account; 0 is the empty value.
        filter.and(new QFilter("inneracct", "in", Arrays.asList(0L, innerAcctId)));
        Set<Long> relatedElsewhere = getRelatedToOtherInnerAccounts(innerAcctId);
        if (!relatedElsewhere.isEmpty()) {
            filter.and(new QFilter("id", "not in", relatedElsewhere));
        }
        List<Long> currentIds = currentRelBankAcctIds == null ? new ArrayList<>() : currentRelBankAcctIds;
        if (!currentIds.isEmpty()) {
            filter.or(new QFilter("id", "in", currentIds));
        }
        return filter;
    }

    /** Ids of the bank accounts in the relationacc rows of every other inner account. */
    private static Set<Long> getRelatedToOtherInnerAccounts(long innerAcctId) {
        Set<Long> ids = new HashSet<>();
        QFilter others = new QFilter("id", "!=", innerAcctId);
        for (DynamicObject row : QueryServiceHelper.query("ifm_inneracct", "id,relationacc.fbasedataid", others.toArray())) {
            long bankAcctId = row.getLong("relationacc.fbasedataid");
            if (bankAcctId != 0L) {
                ids.add(bankAcctId);
            }
        }
        return ids;
    }
}
