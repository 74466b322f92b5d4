/*
 * Multilingual messages of the business module. Each constant wraps a LangBridge that holds the
 * Chinese default text, its resource ID and the tmc-ifm-business project, and loadKDString returns
 * the text for the current language, formatting it when arguments are given.
 */
package kd.tmc.ifm.business.resources;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum IfmBusResourceEnum {

    /**
     * The resource ID repeats the constant name.
     */
    TransHandleBillSaveValidator_6(new LangBridge("实付金额不能为空。", "TransHandleBillSaveValidator_6")),
    TransHandleBillPayValidator_11(new LangBridge("结算方式为银行承兑汇票、商业承兑汇票、本票或支票的单据不能提交银企。",
            "TransHandleBillPayValidator_11")),
    TransHandleBillConfirmPayValidator_3(new LangBridge("交易明细%s已引用当前单据，不能确认付款。",
            "TransHandleBillConfirmPayValidator_3")),
    TransHandleBillCancelPayValidator_5(new LangBridge("已生成应付票据%s，不能取消付款。",
            "TransHandleBillCancelPayValidator_5"));

    private final LangBridge bridge;

    IfmBusResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * Example: TransHandleBillConfirmPayValidator_3 with one detail number puts that number in
     * place of its %s; String.format throws if the pattern has more %s than arguments.
     */
    public String loadKDString(Object... args) {
        // The text is a format pattern: each %s takes the next argument.
        return String.format(bridge.loadKDString(), args);
    }

    private static class LangBridge extends MultiLangEnumBridge {
        private static final String TMC_IFM_BUSINESS = "tmc-ifm-business";

        LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_IFM_BUSINESS);
        }
    }
}
