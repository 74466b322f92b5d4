// Replacement for the treasury base library: turns must-input on or off for fields and checks that fields are filled.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.DataStore;

public class TmcViewInputHelper {

    public static void registerMustInput(IFormView view, boolean mustInput, String... fields) {
        for (String field : fields) {
            Control c = view.getControl(field);
            if (c instanceof FieldEdit) {
                ((FieldEdit) c).setMustInput(mustInput);
            }
        }
    }

    /**
     * False when one of the fields is empty (null, blank text, an empty collection, zero, a reference without id).
     * The first empty field is named to the user: thrown as a KDBizException when {@code isThrow}, else shown as a tip.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isThrow, String... fields) {
        for (String field : fields) {
            if (isEmpty(model.getValue(field))) {
                IDataEntityProperty p = model.getDataEntity().getDataEntityType().getProperty(field);
                String name = p == null ? field : p.getDisplayName().toString();
                String msg = ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-formplugin", name);
                if (isThrow) {
                    throw new KDBizException(msg);
                }
                view.showTipNotification(msg);
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        if (v instanceof DynamicObject) {
            return DataStore.isEmptyId(((DynamicObject) v).getPkValue());
        }
        return false;
    }
}
