package kd.tmc.ifm.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * The form side of ExchangeRateValidator: the bill's base currency, rate table, rate, quotation and local amount
 * follow its organisation, currency and amount, read through the same helpers.
 */
public class ExchangeRateEdit extends AbstractFormPlugin {

    private static final int DEFAULT_AMT_PRECISION = 2;

    /** Set while this plug-in writes its own fields, so that its writes do not start the chain again. */
    private boolean syncing;

    /** Field key of the bill's business amount, converted into localamt. */
    protected String getBizAmount() {
        return "amount";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        sync(true, true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (syncing) {
            return;
        }
        String name = e.getProperty().getName();
        switch (name) {
            case "scorg":
                sync(true, true);
                break;
            case "currency":
            case "basecurrency":
            case "exratetable":
            case "bizdate":
                sync(false, true);
                break;
            case "exrate":
            case "quotation":
                sync(false, false);
                break;
            default:
                if (name.equals(getBizAmount())) {
                    sync(false, false);
                }
                break;
        }
    }

    private void sync(boolean orgSettings, boolean rate) {
        syncing = true;
        try {
            if (orgSettings) {
                setBaseCurrency();
            }
            if (rate) {
                setExchangeRate();
            }
            setLocalAmount();
        } finally {
            syncing = false;
        }
    }

    /** Base currency and rate table from the settlement-centre org's initialization record, when it has them. */
    private void setBaseCurrency() {
        IDataModel model = getModel();
        DynamicObject scorg = getBaseData("scorg");
        if (scorg == null) {
            return;
        }
        DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(scorg.getLong("id"));
        if (systemStatusCtrol == null) {
            return;
        }
        DynamicObject baseCurrency = systemStatusCtrol.getDynamicObject("standardcurrency");
        if (EmptyUtil.isNoEmpty(baseCurrency)) {
            model.setValue("basecurrency", baseCurrency);
        }
        DynamicObject exTable = systemStatusCtrol.getDynamicObject("exratetable");
        if (EmptyUtil.isNoEmpty(exTable)) {
            model.setValue("exratetable", exTable);
        }
    }

    /** Rate and quotation of the currency against the base currency; the same currency converts at 1. */
    private void setExchangeRate() {
        IDataModel model = getModel();
        DynamicObject currency = getBaseData("currency");
        DynamicObject baseCurrency = getBaseData("basecurrency");
        if (currency == null || baseCurrency == null) {
            return;
        }
        if (currency.getPkValue().equals(baseCurrency.getPkValue())) {
            model.setValue("exrate", BigDecimal.ONE);
            model.setValue("quotation", "0");
            return;
        }
        DynamicObject exTable = getBaseData("exratetable");
        Map<String, Object> exchangeRateMap = TransBillHelper.getExchangeRateMap(currency, baseCurrency, exTable,
                model.getDataEntity().getDate("bizdate"));
        if (EmptyUtil.isEmpty(exchangeRateMap) || EmptyUtil.isEmpty(exchangeRateMap.get("exchangeRate"))) {
            // No rate: the rate is left empty, and the save is blocked later by ExchangeRateValidator.
            model.setValue("exrate", null);
            return;
        }
        model.setValue("exrate", new BigDecimal(String.valueOf(exchangeRateMap.get("exchangeRate"))));
        model.setValue("quotation", Boolean.TRUE.equals(exchangeRateMap.get("quoteType")) ? "1" : "0");
    }

    /** localamt = amount × rate (direct quotation "0") or amount ÷ rate (indirect "1"), at the base currency's precision. */
    private void setLocalAmount() {
        IDataModel model = getModel();
        BigDecimal amount = model.getDataEntity().getBigDecimal(getBizAmount());
        BigDecimal rate = model.getDataEntity().getBigDecimal("exrate");
        DynamicObject baseCurrency = getBaseData("basecurrency");
        int scale = baseCurrency == null || baseCurrency.get("amtprecision") == null
                ? DEFAULT_AMT_PRECISION : baseCurrency.getInt("amtprecision");
        BigDecimal localAmt;
        if (rate.signum() == 0) {
            localAmt = BigDecimal.ZERO;
        } else if ("1".equals(model.getValue("quotation"))) {
            localAmt = amount.divide(rate, scale, RoundingMode.HALF_UP);
        } else {
            localAmt = amount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
        }
        model.setValue("localamt", localAmt);
    }

    /** A basedata field of the bill as a record (an id set on it is resolved), or null. */
    private DynamicObject getBaseData(String key) {
        return getModel().getDataEntity().getDynamicObject(key);
    }
}
