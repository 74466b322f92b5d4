// Replacement for the treasury base library: reads bills kept in change history records.
package kd.tmc.fbp.common.helper;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.service.metadata.util.GzipUtils;

public class BillChangeHistoryHelper {

    /** The bill kept in the history's {@code billinfo_tag} (gzip of the base64 serialisation); null when there is none. */
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        String tag = history == null ? null : history.getString("billinfo_tag");
        if (tag == null || tag.isEmpty()) {
            return null;
        }
        try {
            return (DynamicObject) SerializationUtils.deserializeFromBase64(GzipUtils.decompress(tag, "UTF-8"));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
