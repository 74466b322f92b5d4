/*
 * Checks whether transaction handle bills may be returned. It turns the batch ids into strings and
 * asks the distributed-transaction SDK once which of them have unfinished transactions. Each bill
 * is then blocked if its matchflag is anything but the unmatched value, or if its id is among the
 * locked ids; both errors can apply to one bill.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;

public class TransHandleBillBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // matchflag is read in validate, so it is added to the base selection.
        List<String> list = super.getSelector();
        list.add("matchflag");
        return list;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Ids are kept as strings because loadUnfinishedTx takes a string list, and the contains
        // check below compares string forms.
        List<String> billIds = Arrays.asList(dataEntitys).stream().map(o -> String.valueOf(o.getDataEntity().getLong("id"))).collect(Collectors.toList());
        List<String> lockedIds = new ArrayList<>();
        // An empty batch skips the SDK call and leaves lockedIds empty.
        if (billIds != null && billIds.size() > 0) {
            lockedIds = TxCheckUtil.loadUnfinishedTx(billIds);
        }
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // 已匹配交易明细的单据不能退单
            if (!MatchStatusEnum.UNSMARTMATCH.getValue().equals(data.getString("matchflag"))) {
                // Any matchflag other than UNSMARTMATCH, including null, blocks the return.
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("已匹配交易明细的单据不能退单",
                                "TransHandleBillBackValidator_0",
                                "tmc-ifm-business", new Object[0]));
            }
            // 存在未完成的分布式事务的单据不能退单
            if (lockedIds.contains(String.valueOf(data.getLong("id")))) {
                // e.g. bill id 1001 is checked as "1001" against the ids returned by the SDK.
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("单据在分布式事务处理中，请稍后重试",
                                "TransHandleBillBackValidator_1",
                                "tmc-ifm-business", new Object[0]));
            }
        }
    }
}
