/*
 * On audit, checks inner agent pay bills. The agent payer account must be set, and the bank
 * account it refers to must not be closing or closed. Bills of other transaction types pass
 * without any check. isClosed looks up the account status in bd_accountbanks by id, and validate
 * uses the result to decide whether to add the closed-account error.
 */
package kd.tmc.ifm.business.validator.payacceptancebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.ifm.enums.TransTypeEnum;

public class PayAcceptanceAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("transtype");
		selector.add("agentfinorgcat");
		selector.add("agentpayeraccount"); //付款银行账号
		selector.add("agentpayeraccname"); //付款银行账号-->开户名
		selector.add("agentfinorg");    //付款银行账号-->所属机构
		selector.add("billstatus");
		selector.add("payeeacctbank"); //收款方银行账号
		return selector;
	}
	
	@Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		TmcErrorCode paymentErrorCode = new TmcErrorCode();
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject info = extendedDataEntity.getDataEntity();
			// The transaction type is read through the extended entity's getValue, not from info.
			String transType = (String)extendedDataEntity.getValue("transtype");
			//交易类型为内部代付时校验代付账户必录及是否已销户
			if (TransTypeEnum.INNER_AGENT_PAY.getValue().equals(transType)){
				DynamicObject payerAcctBank = info.getDynamicObject("agentpayeraccount");
				if (payerAcctBank == null){
					// A missing account formats the BILL_CANNOT_NULL template with the localized
					// field label and reports it through addMessage. The closed-account branch
					// below uses addErrorMessage instead.
					addMessage(extendedDataEntity, String.format(paymentErrorCode.BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("代付账户", "PayAcceptanceAuditValidator_0",  "tmc-ifm-business", new Object[0])));
				} else {
					if (isClosed(payerAcctBank.getLong("id"))) {
						// The message names the account by its "number" field.
						addErrorMessage(extendedDataEntity, String.format(
								ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PayAcceptanceAuditValidator_1", "tmc-ifm-business", new Object[0]),
								payerAcctBank.getString("number")));
					}
				}
			}
		}
	}

	/**
	 * Both "closing" and "closed" count as closed. The literal is on the left of equals, so a null
	 * status returns false.
	 */
	public boolean isClosed(long acctBankId) {
		// Only id and acctstatus are queried, which is all the status test needs.
		DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,acctstatus", new QFilter("id", "=", acctBankId).toArray());
		return "closing".equals(account.getString("acctstatus") )|| "closed".equals(account.getString("acctstatus"));
	}
}
