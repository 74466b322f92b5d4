/*
 * Hands out the balance service: every call returns a new InnerAcctBalanceService, so callers
 * share no state.
 */
package kd.tmc.ifm.mservice.factory;

import kd.tmc.ifm.mservice.balance.IInnerAcctBalance;
import kd.tmc.ifm.mservice.balance.InnerAcctBalanceService;

/**
 * Hands out the inner-account balance service.
 */
public class InnerAcctBalanceFactory {

    public static IInnerAcctBalance getService() {
        return new InnerAcctBalanceService();
    }
}
