/*
 * Shared output of the audit handlers: ids of loan, repayment and interest bills plus bank check
 * flags, split into pay and receive. Each getter returns the live final collection, so handlers
 * add to it directly, as IntApplyBizDealHandler does, and the sets drop duplicate flags.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BizDealApplyOutParam {
	private final List<Long> loanBillList = new ArrayList<>(10);
	private final List<Long> repayBillList = new ArrayList<>(10);
	private final List<Long> intBillList = new ArrayList<>(10);

	private final Set<String> payBankCheckFlags = new HashSet<>(10);
	private final Set<String> recBankCheckFlags = new HashSet<>(10);

	public List<Long> getLoanBillList() {
		return loanBillList;
	}

	public List<Long> getRepayBillList() {
		return repayBillList;
	}

	public List<Long> getIntBillList() {
		return intBillList;
	}

	public Set<String> getPayBankCheckFlags() {
		return payBankCheckFlags;
	}
	
	public Set<String> getRecBankCheckFlags(){
		return recBankCheckFlags;
	}

}
