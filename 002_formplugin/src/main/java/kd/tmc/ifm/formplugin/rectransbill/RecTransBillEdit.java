/*
 * Fills display controls after the form binds data: two image controls get fixed icon paths, and
 * the payer label gets text from the model. The amount field key is supplied to the exchange-rate
 * base class through getBizAmount.
 */
package kd.tmc.ifm.formplugin.rectransbill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.tmc.ifm.formplugin.common.ExchangeRateEdit;

public class RecTransBillEdit extends ExchangeRateEdit {

    @Override
    public void afterBindData(EventObject e) {
        // The base class binds first, and only then are the display controls set.
        super.afterBindData(e);
        setPayeeInfo4Lb();
        setPayerInfo4Lb();
    }

    private void setPayeeInfo4Lb() {
        String url = "/icons/pc/entrance/cn_sk_80_80.png";
        Image imageAp = this.getControl("payeepic");
        imageAp.setUrl(url);
    }

    private void setPayerInfo4Lb() {
        String url = "/icons/pc/entrance/cn_fk_80_80.png";
        Image imageAp = this.getControl("orgpic");
        imageAp.setUrl(url);

        // Prefer the payer object's name, fall back to the plain payer name field
        Label imageLabel = this.getControl("payernamelb");
        DynamicObject payer = (DynamicObject) this.getModel().getValue("itempayer");
        Object value = this.getModel().getValue("payername");
        if (payer != null) {
            imageLabel.setText(payer.get("name") + "");
        } else if (value != null) {
            imageLabel.setText(value + "");
        }
    }

    @Override
    protected String getBizAmount() {
        // This is a field key that the ExchangeRateEdit base uses, not an amount value.
        return "actrecamt";
    }
}
